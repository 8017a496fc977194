package analytics

import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.takePicture
import com.cylerex.camera.translate.photo.PhotoTranslationTest.Companion.tap
import com.cylerex.testing.openCameraScreen
import com.cylerex.testing.printedText
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingFlurryAgent::class], instrumentedPackages = ["com.flurry.android"])
class EventTrackerTest {

    @Before
    fun setUp() {
        RecordingFlurryAgent.events.clear()
        CameraView.setFrame(printedText("The cat is black."))
    }

    @After
    fun tearDown() = CameraView.setFrame(null)

    @Test
    fun theScreenItsCaptureAndItsLanguageBarReachTheAgentWithTheirParameters() {
        val activity = openCameraScreen().get()
        takePicture(activity)
        tap(activity, R.id.language_selector)
        assertEquals(
            listOf("PT_enter" to mapOf(), "PT_camera_click" to mapOf(), "PT_lan_click" to mapOf("type" to "4")),
            RecordingFlurryAgent.events.map { it.key to it.value }
        )
    }

    @Test
    @Config(shadows = [MonkeyActivityManager::class])
    fun nothingIsLoggedWhileAMonkeyTestDrivesTheDevice() {
        EventTracker.track(RuntimeEnvironment.getApplication(), "PT_lan_click", "type", "1")
        assertTrue(RecordingFlurryAgent.events.isEmpty())
    }
}

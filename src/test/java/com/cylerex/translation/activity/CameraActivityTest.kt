/*
 * These tests cover CameraActivity's lifecycle: being started by TranslationController, the camera
 * permission request and its answer, the low-storage alert, handing the camera to an installed
 * companion app through a deep link, and finishing on the home broadcast. Most tests open the
 * screen through openCameraScreen. The permission tests build it directly so the permission is
 * missing, and CompanionInstalled shadows the package manager to make other packages look
 * installed.
 */
package com.cylerex.translation.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import com.cylerex.testing.openCameraScreen
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    @Test
    fun startCameraCollectionOpensTheCameraScreen() {
        // A plain activity plays the host that calls startCameraCollection, and the started intent
        // is read from its shadow.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TranslationController.startCameraCollection(host)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, started.component?.className)

        // The intent the controller built is used to open the screen.
        val activity = openCameraScreen(started).get()
        assertFalse(activity.isFinishing)
        // With the permission and the default 100 MB free, the screen shows CameraFragment and the
        // preview, and no storage alert.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is CameraFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preview_container).visibility)
        assertNull(activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog"))
    }

    @Test
    fun withoutThePermissionItIsAskedForAndARefusalFinishes() {
        // Built without openCameraScreen, the activity lacks the permission, so it asks with
        // request code 100 and shows no preview.
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertNull(activity.findViewById<View>(R.id.preview_container))

        // A refusal finishes the screen.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPermissionGrantedLaterShowsTheScreen() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // The permission is granted before the result arrives, so the activity finds it when it
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        assertNotNull(activity.findViewById<View>(R.id.preview_container))
    }

    @Test
    fun lowDiskShowsTheAlertWhoseConfirmFinishes() {
        // 1024 KB free is low enough to bring up the storage alert.
        val activity = openCameraScreen(freeKb = 1024).get()
        // The dialog fragment is added by posted work, so the looper must run before it can be
        // found.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DialogFragment
        // The alert cannot be cancelled, so only confirm dismisses it, and confirm finishes the
        // screen.
        assertFalse(dialog.isCancelable)

        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [CompanionInstalled::class])
    fun anInstalledCompanionAppIsHandedTheCameraThroughItsDeepLink() {
        // With the companion app installed, opening the screen starts a VIEW deep link and
        // finishes.
        val activity = openCameraScreen().get()
        val handOver = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handOver.action)
        // The deep link's authority must equal the target package.
        assertEquals(handOver.`package`, handOver.data?.authority)
        assertEquals("/camera", handOver.data?.path)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeFinishesAndDestroyUnregistersTheReceiver() {
        val controller = openCameraScreen()
        val activity = controller.get()
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast sent when home is pressed, and it finishes
        // the screen.
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        controller.pause().stop().destroy()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // After destroy, closeReceiver must no longer be registered with the application.
        assertFalse(app.registeredReceivers.any { it.broadcastReceiver === activity.closeReceiver })
    }

    /**
     * Every other package has a launcher activity, so the companion app counts as installed.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    class CompanionInstalled : ShadowApplicationPackageManager() {
        /**
         * The app's own package gets no launch intent, while any other package gets one, so the
         * activity finds a companion app to hand over to.
         */
        @Implementation
        override fun getLaunchIntentForPackage(packageName: String): Intent? =
            if (packageName == RuntimeEnvironment.getApplication().packageName) null
            else Intent(Intent.ACTION_MAIN).setPackage(packageName)
    }
}

/*
 * Shared helpers for the Robolectric camera tests. openCameraScreen fakes the camera permission
 * and the free storage, then builds and sets up CameraActivity. TranslationServerRule gives each
 * test a fresh translation server, with HiTranslator aimed at it and the controller initialised.
 * waitUntil lets the main looper and background threads both move forward until a condition holds.
 * printedText draws the images that are captured or loaded, and showsText searches a view tree for
 * shown text.
 */
package com.cylerex.testing

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylerex.TranslationController
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.translation.activity.CameraActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import translationserver.TranslationServer
import java.time.Duration

/**
 * Opens CameraActivity as TranslationController starts it, with the camera permission granted and
 * [freeKb] of free storage.
 */
fun openCameraScreen(intent: Intent? = null, freeKb: Int = 100 * 1024): ActivityController<CameraActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Granting CAMERA first keeps the activity from asking for it.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // The free kilobytes are turned into whole blocks with integer division. With 4096-byte
    // blocks, the default 102400 KB gives 25600 blocks.
    val blocks = freeKb / (ShadowStatFs.BLOCK_SIZE / 1024)
    // The data directory reports twice the free blocks in total, with free and available both
    // equal to the requested amount.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks)
    // setup takes the activity through create, start and resume. Without an intent, it uses a
    // plain one for CameraActivity.
    return Robolectric.buildActivity(CameraActivity::class.java, intent ?: Intent(app, CameraActivity::class.java)).setup()
}

/**
 * For each test, starts the stand-in translation server, points HiTranslator at it and sets the
 * keys as a host app does; stops the server afterwards.
 */
class TranslationServerRule : ExternalResource() {
    lateinit var server: TranslationServer

    /**
     * The URL and the keys are set before the test body, so every translation in the test goes to
     * this server.
     */
    override fun before() {
        server = TranslationServer()
        HiTranslator.serverUrl = server.url
        TranslationController.initialize("test-key", "test-secret")
    }

    override fun after() = server.stop()
}

/**
 * Runs the main looper, letting background work (recognition, translation, image loading) go on,
 * until [condition] holds.
 */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    // The condition is checked before any waiting, so one that already holds returns at once.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Past the timeout, check throws IllegalStateException with this message, which fails the
        // test.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // idleFor moves the looper clock 20 ms ahead and runs what is due. The real 20 ms sleep
        // lets background threads run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * A white picture with [text] printed large in black, as a camera frame or a gallery image.
 */
fun printedText(text: String, width: Int = 800, height: Int = 600): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 72f }
    // The text is drawn from x = 40, with its baseline halfway down the picture.
    canvas.drawText(text, 40f, height / 2f, paint)
    return bitmap
}

/**
 * Whether a shown TextView under [root] has [text].
 */
fun showsText(root: View, text: String): Boolean = when (root) {
    is TextView -> root.isShown && root.text.toString() == text
    is ViewGroup -> (0 until root.childCount).any { showsText(root.getChildAt(it), text) }
    else -> false
}

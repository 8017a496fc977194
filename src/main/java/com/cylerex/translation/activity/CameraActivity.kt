/*
 * Hosts camera translation. On creation it either hands the user off by deep link to another
 * installed package and finishes, or builds a camera TranslationSession for TranslationManager to
 * drive. onSessionChanged asks for the camera permission, inflates the layout, loads any
 * screenshot passed in the intent and checks free storage. It then returns the session to the
 * manager with the mapper's next event. The activity also finishes on the close-system-dialogs
 * broadcast and forwards the back key as a local broadcast.
 */
package com.cylerex.translation.activity

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.translation.listener.SessionListener
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.camera.translate.photo.CameraFragment
import app.translation.dialog.DiskUsageDialog
import app.translation.event.SessionStep
import app.ocr.state.OcrStage
import app.ocr.state.TranslationType
import app.permission.Permissions
import app.translation.manager.TranslationManager
import app.translation.session.TranslationSession
import app.translation.session.TranslationSessionImpl
import analytics.EventTracker
import util.StorageUtils
import java.io.File

class CameraActivity : AppCompatActivity(), SessionListener, DiskUsageDialog.ConfirmListener {

    companion object {

        /**
         * Checks only the first entry of Permissions.REQUIRED, while the request asks for the
         * whole array.
         */
        fun hasCameraPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Permissions.REQUIRED[0]
            ) == PackageManager.PERMISSION_GRANTED
        }

        var instances = 0
    }

    lateinit var translationSession: TranslationSessionImpl
    val closeReceiver = CloseSystemDialogReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // The receiver is registered before the hand-off check, so onDestroy unregisters it even
        // when the activity finishes at once.
        registerReceiver(closeReceiver, intentFilter)
        var hasGoTo = false
        val packageName = packageName
        // The hand-off is skipped when this app is itself the target package or when the target
        // has no launch intent.
        if (packageName != "com.zaz.translate" && packageManager.getLaunchIntentForPackage("com.zaz.translate") != null) {
            val uri = Uri.Builder().scheme("hitranslate")
                .authority("com.zaz.translate")
                .path("camera")
                .appendQueryParameter("key", "YOUR_DEEP_LINK_KEY").build()
            val ir = Intent(Intent.ACTION_VIEW)
            ir.setPackage("com.zaz.translate")
            ir.data = uri
            try {
                // If the target cannot take the intent, the exception is logged and the activity
                // continues with its own flow.
                startActivity(ir)
                hasGoTo = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (hasGoTo) {
            finish()
            return
        }
        translationSession = TranslationSessionImpl().apply {
            state = OcrStage.INITIALIZE
            event = SessionStep.START_REQUEST_PERMISSION
            type = TranslationType.CAMERA_TRANSLATION
        }
        // Handlers are keyed by "<type>:<state>"
        TranslationManager.handlers[translationSession.type.name + ':' + translationSession.state.name] = this
        // Starts the flow; this activity was registered just above as the handler for the
        // CAMERA_TRANSLATION:INITIALIZE key.
        TranslationManager.handle(translationSession)
        EventTracker.track(this, "PT_enter", null, null)
    }

    override fun onSessionChanged(session: TranslationSession) {
        // Only the permission and storage steps are handled here; any other event returns without
        // passing the session on.
        when (session.event) {
            SessionStep.START_REQUEST_PERMISSION -> {
                if (!hasCameraPermission(this)) {
                    // Request code 100 is matched in onRequestPermissionsResult. Returning leaves
                    // the session at START_REQUEST_PERMISSION.
                    ActivityCompat.requestPermissions(
                        this,
                        Permissions.REQUIRED,
                        100
                    )
                    return
                }
                setContentView(R.layout.activity_camerax)
                loadScreenshot()
                // This event is the input to mapper.nextEvent below, not the final value.
                session.event = SessionStep.CHECK_EVN
            }
            SessionStep.CHECK_EVN -> {
                // When StorageUtils reports less than 30 * 1024 = 30720, a non-cancelable dialog
                // stops the flow, and its confirm finishes the activity through onConfirm.
                if (StorageUtils.availableSpace() < 30 * 1024) {
                    DiskUsageDialog().apply {
                        isCancelable = false
                        show(supportFragmentManager, "DiskAlertDialog")
                    }
                    return
                }
                session.event = SessionStep.PREVIEW
            }
            else -> {
                return
            }
        }
        // The mapper chooses the next event from the one set above.
        session.event = TranslationManager.mapper.nextEvent(session)
        TranslationManager.handle(session)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(closeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onConfirm() {
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 100) {
            // Rechecks with hasCameraPermission instead of reading grantResults. On grant it sets
            // up the layout and screenshot itself, without handing the session back to
            // TranslationManager.
            if (hasCameraPermission(applicationContext)) {
                setContentView(R.layout.activity_camerax)
                loadScreenshot()
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed and broadcast locally with the key code in key_event_extra. The
        // activity does not finish here, and receivers decide what back does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent("key_event_action")
            intent.putExtra("key_event_extra", keyCode)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun loadScreenshot() {
        // From Android Q a screenshot arrives as a MediaStore row id, with -1 meaning none; on
        // older versions it arrives as a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val id: Long = intent.getLongExtra(TranslationController.SCREENSHOT_ID, -1)
            if (id != -1L) {
                //id有效
                Log.d("cjslog", "screen shot:$id")
                // Looked up after setContentView; if the container holds no CameraFragment,
                // nothing is loaded.
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.container) as? CameraFragment

                fragment?.apply {
                    val uri =
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    setScreenShotMode(true)
                    setImageFromUri(uri)
                }
            }
        } else {

            val filePath: String? = intent.getStringExtra(TranslationController.SCREENSHOT_PATH)
            if (!TextUtils.isEmpty(filePath)) {
                Log.d("cjslog", "screen shot:$filePath")
                val fragment: CameraFragment? = supportFragmentManager
                    .findFragmentById(R.id.container) as? CameraFragment

                fragment?.apply {
                    val file = File(filePath)
                    Log.d("cjslog", "file exsist:${file.exists()}")
                    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this@CameraActivity,
                            packageName.plus(".fileProvider"),
                            file
                        )
                    } else {
                        Uri.fromFile(file)
                    }

                    setScreenShotMode(true)
                    setImageFromUri(uri)
                }
            }
        }

    }

    inner class CloseSystemDialogReceiver : BroadcastReceiver() {

        /**
         * The system sends this broadcast when it closes its dialogs, for example when Home is
         * pressed.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    finish()
                }
            }
        }

    }

}

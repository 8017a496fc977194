/*
 * Shows a draggable floating button after each screenshot and starts translation of that
 * screenshot when the button is tapped. registerScreenshotListener makes sure a single
 * ScreenshotObserver exists and points its onScreenshot at showFloatWindow. showFloatWindow builds
 * the window on its first call, registers it in FloatWindowManager.windows under a fixed tag and
 * keeps it in floatWindow. Later calls only rebind the click and make the window visible again.
 * floatCallback feeds show, dismiss and move-end events into a debounced subject that hides the
 * window when those events stop.
 */
package app.screenshot

import analytics.EventTracker
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.BounceInterpolator
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.base.trace.SDKEventTrace
import floatwindow.FloatWindow
import floatwindow.FloatWindowCallback
import floatwindow.FloatWindowManager
import floatwindow.ResultCallback
import floatwindow.ScreenUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import observer.ScreenshotObserver
import java.util.HashMap
import java.util.concurrent.TimeUnit

object ScreenshotFloatHelper {

    /**
     * Declared lateinit, so reading it before assignment throws. TranslationController reads it as
     * the context for ScreenshotObserver.
     */
    lateinit var appContext: Context

    /**
     * Null until the first screenshot. After that it holds the single window that every later call
     * reuses.
     */
    var floatWindow: FloatWindow? = null

    val traceLazy = lazy { SDKEventTrace() }

    /**
     * Only logs the outcome that the window reports.
     */
    val resultCallback: ResultCallback = object : ResultCallback {
        override fun onSuccess() {
            Log.d("cjslog", "on success")
        }

        override fun onFail() {
            Log.d("cjslog", "on fail")
        }
    }

    val floatCallback: FloatWindowCallback = object : FloatWindowCallback {
        // Every onNext restarts the debounce timer. For example, if the window is shown at 0 s and
        // a drag ends at 3 s, it hides at 8 s rather than 5 s.
        val subject = PublishSubject.create<Boolean>()

        init {
            // Hide the float window once no event has arrived for five seconds
            subject.debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    Log.d("cjslog", "on hide")
                    floatWindow?.hide()
                }
        }

        override fun onBackToDesktop() {
            Log.d("cjslog", "onBackToDesktop")
        }

        override fun onMoveAnimStart() {
            Log.d("cjslog", "onMoveAnimStart")
        }

        override fun onMoveAnimEnd() {
            Log.d("cjslog", "onMoveAnimEnd")
            subject.onNext(true)
        }

        override fun onDismiss() {
            subject.onNext(true)
        }

        override fun onShow() {
            Log.d("cjslog", "onShow")
            subject.onNext(true)
        }

        override fun onHide() {
            Log.d("cjslog", "onHide")
        }
    }


    /**
     * The translation activity is given the screenshot path and id. The button is then hidden and
     * a click event is tracked.
     */
    fun onTranslateClick(context: Context, imgPath: String, id: Long, view: View) {
        TranslationController.startTranslateFromUri(context, imgPath, id)
        floatWindow?.hide()
        EventTracker.track(context, "PT_screen_shot_click", null, null)
    }

    /**
     * Builds the window only while floatWindow is null. Every call rebinds the click so it uses
     * this call's path and id.
     */
    fun showFloatWindow(context: Context, imgPath: String, id: Long) {
        if (floatWindow == null) {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_tap_overlay_view, null)
            val builder = FloatWindowManager.FloatWindowBuilder(context)
            builder.view = view
            // A square button with a side of a fifth of the screen width. On a 1080 x 2340 px
            // screen it is 216 x 216 px, with x 864 and y 702.
            builder.xOffset = (0.8f * ScreenUtils.getScreenWidth(context)).toInt()
            builder.yOffset = (0.3f * ScreenUtils.getScreenHeight(context)).toInt()
            builder.width = (0.2f * ScreenUtils.getScreenWidth(context)).toInt()
            builder.height = (0.2f * ScreenUtils.getScreenWidth(context)).toInt()
            builder.gravity = Gravity.LEFT
            builder.leftPadding = 10
            builder.rightPadding = 10
            val interpolator = BounceInterpolator()
            builder.animDuration = 500L
            builder.interpolator = interpolator
            builder.floatCallback = floatCallback
            builder.resultCallback = resultCallback
            builder.draggable = true
            // Register the window under the default tag
            if (FloatWindowManager.windows == null) {
                FloatWindowManager.windows = HashMap()
            }
            // floatWindow is set right after the put below, so this block is never entered again.
            // The throw can only happen if the tag was already in the map while floatWindow was
            // null.
            if (FloatWindowManager.windows.containsKey("default_float_window_tag")) {
                throw IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow")
            }
            if (builder.view == null) {
                throw IllegalArgumentException("View has not been set!")
            }
            val window = FloatWindow(builder)
            FloatWindowManager.windows.put("default_float_window_tag", window)
            floatWindow = window
        }
        // Rebinding on every screenshot makes a tap translate the newest screenshot, not the one
        // that first created the window.
        floatWindow?.builder?.view?.setOnClickListener { v ->
            onTranslateClick(
                context, imgPath, id, v
            )
        }
        Log.d("cjslog", "show")
        val window = floatWindow
        if (window != null) {
            // The first show attaches the view to the window manager. Later shows only flip its
            // visibility, because the view stays attached.
            if (window.firstShow) {
                window.windowView.attach()
                window.firstShow = false
                window.isShowing = true
            } else {
                // If the window is already showing, a new screenshot returns here without calling
                // onShow. The hide countdown is therefore not restarted, though the click now
                // points at the new path and id.
                if (window.isShowing) {
                    return
                }
                window.touchSlop = ViewConfiguration.get(window.builder.context).scaledTouchSlop
                window.builder.view.visibility = View.VISIBLE
                window.isShowing = true
            }
            // onShow pushes into the debounced subject, which starts the countdown that hides the
            // button.
            window.builder.floatCallback?.onShow()
        }
    }

    /**
     * Called once at start-up by TranslationContentProvider.
     */
    fun init(context: Context) {
        registerScreenshotListener(context)
    }

    /**
     * The double-checked lock creates the observer only once. onScreenshot is replaced on every
     * call, so it captures the context passed most recently.
     */
    fun registerScreenshotListener(context: Context) {
        ScreenshotObserver.prepare()
        if (ScreenshotObserver.instance == null) {
            synchronized(ScreenshotObserver::class.java) {
                if (ScreenshotObserver.instance == null) {
                    ScreenshotObserver.instance = ScreenshotObserver(context)
                }
            }
        }
        ScreenshotObserver.instance.onScreenshot =
            { path, id -> showFloatWindow(context, path, id) }
    }
}

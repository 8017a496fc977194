/*
 * Turns each screenshot into a floating tap button that starts a translation. registerCallback
 * hooks the screenshot watcher to showOverlay, which builds the floating window once and stores it
 * both in floatWindow and in the shared window map. On every call, showOverlay points the click
 * handler at the newest image. Tapping starts the translation from that image, hides the window
 * and logs a trace event. Show, move and position events feed a debounced subject that hides the
 * window after five quiet seconds.
 */
package app.telbelio

import analytics.DisplayUtils
import app.telbelio.screenshot.ScreenshotWatcher
import app.telbelio.widget.floatwindow.FloatWindow
import app.telbelio.widget.floatwindow.FloatWindowImpl
import app.telbelio.widget.floatwindow.IFloatWindow
import app.telbelio.widget.floatwindow.ResultListener
import app.telbelio.widget.floatwindow.ViewStateListener
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.BounceInterpolator
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.base.trace.ITraceEvent
import com.cylerex.base.trace.SDKEventTrace
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object TelbeLioManager {
    /**
     * Starts translating the image at imgPath with its timestamp, then hides the overlay; the
     * clicked view is not used.
     */
    fun onTapClicked(context: Context, imgPath: String, timestamp: Long, view: View) {
        TranslationController.startTranslateFromUri(context, imgPath, timestamp)
        floatWindow?.hide()
        DisplayUtils.logTraceEvent(context, "PT_screen_shot_click")
    }

    /**
     * The window is built only on the first call, and every later call reuses it.
     */
    fun showOverlay(context: Context, imgPath: String, timestamp: Long) {
        if (floatWindow == null) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.layout_tap_overlay_view, null)
            val builder = FloatWindow.Builder(context)
            builder.view = view
            // Width and height are both 20% of the display width, so the button is square. On a
            // 1080x2340 display it is 216x216 and placed at x 864, y 702.
            builder.width = (DisplayUtils.getDisplayWidth(context) * 0.2f).toInt()
            builder.height = (DisplayUtils.getDisplayWidth(builder.context) * 0.2f).toInt()
            builder.x = (DisplayUtils.getDisplayWidth(builder.context) * 0.8f).toInt()
            builder.y = (DisplayUtils.getDisplayHeight(builder.context) * 0.3f).toInt()
            builder.moveType = 3
            builder.slideLeftMargin = 10
            builder.slideRightMargin = 10
            builder.duration = 500L
            builder.interpolator = BounceInterpolator()
            // These listeners drive the auto-hide timer and log the translation result.
            builder.viewStateListener = visibilityListener
            builder.resultListener = resultListener
            builder.desktopShow = true
            // only one window may be registered under the default tag
            if (FloatWindow.windowMap == null) {
                FloatWindow.windowMap = HashMap()
            }
            // Throws if another window already holds the default tag, because floatWindow being
            // null does not mean the map is empty.
            if (FloatWindow.windowMap.containsKey("default_float_window_tag")) {
                throw IllegalArgumentException("FloatWindow of this tag has been added, Please set a new tag for the new FloatWindow")
            }
            if (builder.view == null) {
                throw IllegalArgumentException("View has not been set!")
            }
            val window = FloatWindowImpl(builder)
            FloatWindow.windowMap.put("default_float_window_tag", window)
            floatWindow = window
        }
        // The click handler is replaced on every call, before the showing check below. A tap
        // therefore always uses the latest screenshot, even when the window was already visible.
        floatWindow?.let { window ->
            (window as FloatWindowImpl).builder.view?.setOnClickListener {
                onTapClicked(context, imgPath, timestamp, it)
            }
        }
        Log.d("overlaylog", "show")
        floatWindow?.let {
            val window = it as FloatWindowImpl
            // the first show initialises the floating view, later ones only make it visible again
            if (window.firstShow) {
                window.floatView.init()
                window.firstShow = false
                window.showing = true
            } else {
                if (window.showing) {
                    // If the window is already visible, this returns without calling onShow, so
                    // the hide timer is not restarted.
                    return
                }
                window.view.visibility = View.VISIBLE
                window.showing = true
            }
            // Notifies the visibility listener, which restarts the five-second hide countdown.
            window.builder.viewStateListener?.onShow()
        }
    }

    /**
     * Reading this before it is assigned throws, because it is lateinit.
     */
    lateinit var appContext: Context

    /**
     * The tracer is built on first access and then shared, including by
     * DisplayUtils.logTraceEvent.
     */
    val traceEventLazy: Lazy<ITraceEvent> = lazy { SDKEventTrace() }

    private val resultListener: ResultListener = object: ResultListener {
        override fun onSuccess() {
            Log.d("overlaylog", "on success")
        }

        override fun onFail() {
            Log.d("overlaylog", "on fail")
        }
    }

    /**
     * Set once by showOverlay and kept after that; hiding the window does not clear it.
     */
    var floatWindow: IFloatWindow? = null

    private val visibilityListener: ViewStateListener = object: ViewStateListener {
        // Every show, move end and position update pushes a value here. A value passes the
        // debounce only after five seconds with no newer one.
        private val hideSubject = PublishSubject.create<Boolean>()

        init {
            // hides the window 5 seconds after the last show or move
            hideSubject
                .debounce(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe { hide ->
                     Log.d("overlaylog", "on hide")
                    // This runs on the main thread, because the debounce scheduler delivers there.
                    floatWindow?.hide()
                 }
        }

        override fun onBackToDesktop() {
            Log.d("overlaylog", "onBackToDesktop")
        }

        override fun onMoveAnimStart() {
            Log.d("overlaylog", "onMoveAnimStart")
        }

        override fun onMoveAnimEnd() {
            Log.d("overlaylog", "onMoveAnimEnd")
            hideSubject.onNext(true)
        }

        override fun onPositionUpdate(x: Int, y: Int) {
            // Each position update restarts the timer, so the window is not hidden while it is
            // being moved.
            hideSubject.onNext(true)
        }

        override fun onShow() {
            Log.d("overlaylog", "onShow")
            hideSubject.onNext(true)
        }

        override fun onHide() {
            Log.d("overlaylog", "onHide")
        }

    }

    /**
     * Must be called for any overlay to appear. Each screenshot reported by the watcher calls
     * showOverlay with its path and timestamp, and this assignment replaces any earlier callback.
     */
    fun registerCallback(context: Context) {
        ScreenshotWatcher.getInstance(context).onScreenshot = { imgPath, timestamp ->
            showOverlay(context, imgPath, timestamp)
        }
    }
}

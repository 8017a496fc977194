/*
 * A ConstraintLayout attached as a window-manager overlay that moves itself on every configuration
 * change. The new spot comes from the current screen size. The size is read through the
 * application context, but the update goes through the view's own context.
 */
package com.cylerex.base.view.floatview

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.util.AttributeSet
import android.util.TypedValue
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import app.screenshot.ScreenshotFloatHelper

class TelbeLioView : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val point = Point()
        val windowManager =
            ScreenshotFloatHelper.appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(point)
        // x is 100dp short of the full width, and y is two fifths of the height minus 100dp. For
        // example, a 1080x1920 px screen at density 3 makes 100dp equal 300px, giving x = 780 and
        // y = 648.
        point.set(
            (point.x - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100F, Resources.getSystem().displayMetrics
            )).toInt(),
            ((point.y - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                100F,
                Resources.getSystem().displayMetrics
            )) / 5 * 2).toInt()
        )

        // The cast holds only if the view was added through a WindowManager. The edited params
        // take effect only through updateViewLayout.
        val params = this.layoutParams as WindowManager.LayoutParams
        params.x = point.x
        params.y = point.y
        // Errors from updateViewLayout are printed and not rethrown.
        try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(
                this,
                params
            )
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}

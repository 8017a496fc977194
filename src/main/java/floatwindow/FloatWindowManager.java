package floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public final class FloatWindowManager {

    /**
     * The float windows by tag.
     */
    public static Map<String, FloatWindow> windows;

    private FloatWindowManager() {
    }

    /**
     * How a float window looks and behaves: its view, place (offsets from the gravity's corner) and
     * size in pixels, whether it can be dragged, the paddings it keeps from the screen's sides when
     * it slides back to the nearer one, that slide's duration and interpolator, and the callbacks.
     */
    public static class FloatWindowBuilder {
        public final Context context;
        public View view;
        public int xOffset;
        public int yOffset;
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int gravity = Gravity.TOP | Gravity.START;
        public int leftPadding;
        public int rightPadding;
        public long animDuration = 300L;
        public TimeInterpolator interpolator;
        public FloatWindowCallback floatCallback;
        public ResultCallback resultCallback;
        public boolean draggable;

        public FloatWindowBuilder(Context context) {
            this.context = context;
        }
    }
}

package floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * One float window: the builder's view, added over other apps through the WindowManager. A draggable
 * window follows the finger once it has moved beyond touchSlop, then slides to the nearer side of
 * the screen; a touch that does not drag is a click on the view.
 */
public class FloatWindow {

    public final FloatWindowManager.FloatWindowBuilder builder;
    public final WindowView windowView = new WindowView();
    public boolean firstShow = true;
    public boolean isShowing;
    public int touchSlop;

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;

    @SuppressLint("ClickableViewAccessibility")
    public FloatWindow(FloatWindowManager.FloatWindowBuilder builder) {
        this.builder = builder;
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(builder.context).getScaledTouchSlop();
        params = new WindowManager.LayoutParams(builder.width, builder.height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = builder.gravity;
        params.x = builder.xOffset;
        params.y = builder.yOffset;
        if (builder.draggable) {
            builder.view.setOnTouchListener(new DragListener());
        }
    }

    public void hide() {
        builder.view.setVisibility(View.GONE);
        isShowing = false;
        if (builder.floatCallback != null) {
            builder.floatCallback.onHide();
        }
    }

    public class WindowView {

        /**
         * Adds the view to the screen; the result callback tells whether that worked.
         */
        public void attach() {
            try {
                windowManager.addView(builder.view, params);
            } catch (RuntimeException e) {
                if (builder.resultCallback != null) {
                    builder.resultCallback.onFail();
                }
                return;
            }
            if (builder.resultCallback != null) {
                builder.resultCallback.onSuccess();
            }
        }
    }

    private class DragListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    dragging = dragging || Math.hypot(dx, dy) > touchSlop;
                    if (dragging) {
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        windowManager.updateViewLayout(view, params);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        slideToNearerSide(view);
                    } else {
                        view.performClick();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private void slideToNearerSide(View view) {
        int screenWidth = ScreenUtils.getScreenWidth(builder.context);
        int target = params.x + view.getWidth() / 2 < screenWidth / 2
                ? builder.leftPadding
                : screenWidth - view.getWidth() - builder.rightPadding;
        ValueAnimator animator = ValueAnimator.ofInt(params.x, target);
        animator.setDuration(builder.animDuration);
        if (builder.interpolator != null) {
            animator.setInterpolator(builder.interpolator);
        }
        animator.addUpdateListener(animation -> {
            params.x = (int) animation.getAnimatedValue();
            windowManager.updateViewLayout(view, params);
        });
        FloatWindowCallback callback = builder.floatCallback;
        if (callback != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    callback.onMoveAnimStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callback.onMoveAnimEnd();
                }
            });
        }
        animator.start();
    }
}

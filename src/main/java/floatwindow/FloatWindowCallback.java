package floatwindow;

/**
 * What happens to a float window.
 */
public interface FloatWindowCallback {
    void onBackToDesktop();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onDismiss();

    void onShow();

    void onHide();
}

package floatwindow;

/**
 * Whether a float window could be added to the screen (it needs the overlay permission).
 */
public interface ResultCallback {
    void onSuccess();

    void onFail();
}

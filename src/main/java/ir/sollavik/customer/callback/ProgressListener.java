package ir.sollavik.customer.callback;

/**
 * Start and stop each have a message variant. All six methods must be implemented.
 */
public interface ProgressListener {
    void onStart();
    void onStartWithMessage(String message);
    void onStop();
    void onStopWithMessage(String message);
    void onClear();
    void onDismiss();
}

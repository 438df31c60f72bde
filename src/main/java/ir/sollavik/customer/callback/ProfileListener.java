package ir.sollavik.customer.callback;

/**
 * The profile tab's actions. All six methods must be implemented.
 */
public interface ProfileListener {
    void onLogOut();
    void onIncreaseCredit(String credit);
    void onManageAddresses();
    void onFreeCredit(String referrerCode);
    void onGiftCards();
    void onRetry();
}

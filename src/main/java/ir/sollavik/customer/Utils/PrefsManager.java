/*
 * Typed getters and setters over one private SharedPreferences file whose name comes from a string
 * resource. Most keys are also string resources, looked up through the stored context on every
 * call; the gift id and gift title use fixed literal keys. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter sees the new value. Each getter supplies the value returned when its key was never
 * written.
 */
package ir.sollavik.customer.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import ir.sollavik.customer.R;

public class PrefsManager {
    private Context context;
    private SharedPreferences prefs;

    public PrefsManager(Context context) {
        this.context = context;
        // Every PrefsManager built from any context of the same app opens this same file, so all
        // instances share their values.
        prefs = this.context.getSharedPreferences(
                context.getResources().getString(R.string.app_preferences_name),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the preferences_not_available string until a token has been stored.
     */
    public String getFcmToken() {
        return prefs.getString(context.getString(R.string.pref_user_fcm_token),
                context.getResources().getString(R.string.preferences_not_available));
    }

    public void setVerifyStartTime(long time) {
        prefs.edit().putLong(context.getString(R.string.pref_verify_start_time), time).apply();
    }

    public void setFcmToken(String token) {
        prefs.edit().putString(context.getString(R.string.pref_user_fcm_token), token).apply();
    }

    public String getPhoneNumber() {
        return prefs.getString(context.getString(R.string.pref_user_phone_number), "");
    }

    public void setPhoneNumber(String phoneNumber) {
        prefs.edit().putString(context.getString(R.string.pref_user_phone_number), phoneNumber).apply();
    }

    public long getVerifyStartTime() {
        // When no start time is stored, this returns the current time, so an elapsed time computed
        // from it starts near zero rather than counting from the epoch.
        return prefs.getLong(context.getString(R.string.pref_verify_start_time), System.currentTimeMillis());
    }

    public void setActivityCameFromExtra(String fromEditOrder) {
        prefs.edit().putString(context.getString(R.string.activityCameFromExtra), fromEditOrder).apply();
    }

    /**
     * Returns an empty string when unset, so callers cannot tell an unset value from a stored
     * empty one.
     */
    public String getActivityCameFromExtra() {
        return prefs.getString(context.getString(R.string.activityCameFromExtra), "");
    }

    public void setNewOrderModelObject(String newOrderModelObjectString) {
        prefs.edit().putString(context.getString(R.string.newOrderModelObjectExtra), newOrderModelObjectString).apply();
    }

    /**
     * The order is kept only as the string the caller provides. An empty string comes back when
     * none is stored, and callers must treat it as absent.
     */
    public String getNewOrderModelObject() {
        return prefs.getString(context.getString(R.string.newOrderModelObjectExtra), "");
    }

    public void setSupportTell(String tell) {
        prefs.edit().putString(context.getString(R.string.prefSupportTell), tell).apply();
    }

    public String getSupportTell() {
        return prefs.getString(context.getString(R.string.prefSupportTell),
                context.getResources().getString(R.string.prefSupportTellDefault));
    }

    public void setShareText(String text) {
        prefs.edit().putString(context.getString(R.string.prefShareText), text).apply();
    }

    public String getShareText() {
        return prefs.getString(context.getString(R.string.prefShareText),
                context.getResources().getString(R.string.prefShareTextDefault));
    }

    public void setShareTextWithLink(String text) {
        prefs.edit().putString(context.getString(R.string.prefShareTextWithLink), text).apply();
    }

    public String getShareTextWithLink() {
        return prefs.getString(context.getString(R.string.prefShareTextWithLink),
                context.getResources().getString(R.string.prefShareTextWithLinkDefault));
    }

    /**
     * The value is stored as a string; isReferrerCodeEnable treats only the exact value "1" as
     * enabled.
     */
    public void setReferrerCodeEnable(String enable) {
        prefs.edit().putString(context.getString(R.string.isReferrerCodeEnable), enable).apply();
    }

    public void setGiftId(String giftId) {
        prefs.edit().putString("giftId", giftId).apply();
    }

    /**
     * When the key is unset, the result depends on whether the prefShareTextWithLinkDefault
     * resource equals "1". Any other stored text, such as "true", gives false.
     */
    public boolean isReferrerCodeEnable() {
        return prefs.getString(context.getString(R.string.isReferrerCodeEnable),
                context.getResources().getString(R.string.prefShareTextWithLinkDefault)).equals("1");
    }

    public String getGiftId() {
        // Returns "-1" until a gift id has been stored.
        return prefs.getString("giftId", "-1");
    }

    public void setGiftTitle(String giftTitle) {
        prefs.edit().putString("giftTitle", giftTitle).apply();
    }

    public String getGiftTitle() {
        // Falls back to a fixed literal title when none is stored.
        return prefs.getString("giftTitle", "هدیه جدید");
    }

}

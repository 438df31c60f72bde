/*
 * Shows share text with a referral link and lets the user send it, together with their referrer
 * code, through Telegram, email, SMS or the system share sheet, or copy the code. onCreate reads
 * the code from the intent extras. initViews then fills the description from PrefsManager, wires
 * the icons to onClick and applies the font. Each share method builds the same message and
 * launches its intent inside a try block that prints failures.
 */
package ir.sollavik.customer.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.Utils.ToastHelper;

public class ActFreeCredit extends BaseActivity implements View.OnClickListener {

    private ViewGroup rootLayout;
    private TextView descriptionText;
    private ImageView backButton, telegramButton, mailButton, smsButton, moreButton;
    /**
     * Stays null when the activity starts without extras, and the share texts then end in the word
     * null, since string concatenation prints null that way.
     */
    private String referrerCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_credit);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            referrerCode = bundle.getString(getResources().getString(R.string.userReferrerCodeExtra));
        }
        initViews();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. The catch
     * turns that into false and shows a toast as a side effect, so callers need not show their
     * own.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            new ToastHelper().showToast(this, getResources().getString(R.string.toastTelegramIsNotInstalled));
            installed = false;
        }
        return installed;
    }

    private void initViews() {

        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        descriptionText = (TextView) findViewById(R.id.txtShareDescription);
        TextFormatter formatter = new TextFormatter();
        PrefsManager prefsManager = new PrefsManager(this);
        // The on-screen description uses the plain share text, while the messages that are sent
        // use getShareTextWithLink.
        String description = prefsManager.getShareText();
        descriptionText.setText(formatter.format(description));

        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        telegramButton = (ImageView) findViewById(R.id.imgShareToTelegram);
        telegramButton.setOnClickListener(this);

        mailButton = (ImageView) findViewById(R.id.imgShareToMail);
        mailButton.setOnClickListener(this);

        smsButton = (ImageView) findViewById(R.id.imgShareToSms);
        smsButton.setOnClickListener(this);

        moreButton = (ImageView) findViewById(R.id.imgShareMore);
        moreButton.setOnClickListener(this);

        applyFont();
    }

    private void applyFont() {
        new FontApplier().applyFont(this, rootLayout, getResources().getString(R.string.fontIranSansName));
    }

    private void shareTelegram() {
        // The text is the getShareTextWithLink value, a newline, the label resource, a space
        // and the code. For example, code "AB12" makes the text end in "<label> AB12".
        String text = new PrefsManager(this).getShareTextWithLink() + "\n" + getResources().getString(R.string.shareReferrerCode) + " " + referrerCode;
        try {
            // Checked first because setPackage below limits the intent to that package, and the
            // helper already shows the toast when the package is missing.
            boolean isAppInstalled = isAppInstalled("org.telegram.messenger");
            if (isAppInstalled) {
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.setPackage("org.telegram.messenger");
                myIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser title is a fixed literal string rather than a resource, unlike the
                // email chooser.
                startActivity(Intent.createChooser(myIntent, "Share with"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareEmail() {
        String text = new PrefsManager(this).getShareTextWithLink() + "\n" + getResources().getString(R.string.shareReferrerCode) + " " + referrerCode;
        try {
            // A mailto URI with an empty address opens mail apps with no recipient filled in,
            // leaving the user to choose one. The subject is a fixed string.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Parcelo");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.dialogTitleShareUsing)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareSms() {
        String text = new PrefsManager(this).getShareTextWithLink() + "\n" + getResources().getString(R.string.shareReferrerCode) + " " + referrerCode;
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The body goes in the sms_body extra, and the MIME type set below limits matching to
            // apps registered for that messaging type.
            sendIntent.putExtra("sms_body", text);
            sendIntent.setType("vnd.android-dir/mms-sms");
            // If no activity matches this intent, startActivity throws ActivityNotFoundException.
            // The catch below prints it and tells the user.
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
            new ToastHelper().showToast(this, getResources().getString(R.string.toastSmsAppIsNotInstalled));
        }
    }

    private void shareMore() {
        String text = new PrefsManager(this).getShareTextWithLink() + "\n" + getResources().getString(R.string.shareReferrerCode) + " " + referrerCode;
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // There is no chooser and no package here, so the system resolves among the apps that
            // accept plain text. A missing handler throws, and the catch only prints it.
            startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyReferrerCode() {
        try {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is empty, so only the code itself is copied. A null clipboard service
            // skips the copy, but the toast still shows.
            android.content.ClipData clip = android.content.ClipData.newPlainText("", referrerCode);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            new ToastHelper().showToast(this, getResources().getString(R.string.toastReferrerCodeCopied));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Each icon id maps to one action. lytUserReferrerCode copies the code, and the back icon
        // behaves like the hardware back key.
        switch (view.getId()) {
            case R.id.imgBack:
                onBackPressed();
                break;
            case R.id.lytUserReferrerCode:
                copyReferrerCode();
                break;
            case R.id.imgShareToTelegram:
                shareTelegram();
                break;
            case R.id.imgShareToMail:
                shareEmail();
                break;
            case R.id.imgShareToSms:
                shareSms();
                break;
            case R.id.imgShareMore:
                shareMore();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Held-key repeats are swallowed so back runs once per press, and each press goes to
            // onBackPressed rather than starting main as ActEditProfile does.
            if (event.getRepeatCount() > 0) return true;
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

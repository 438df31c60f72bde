/*
 * Asks the user a yes-or-no question about Google Play services and reports the answer through
 * GooglePlayServiceListener. The constructor sets the layout, wires both buttons and applies the
 * IranSans font. showDialog makes the dialog non-cancelable, shows it and applies fonts again,
 * adding the Yekan font on the buttons. A button closes the dialog only after reporting to a
 * listener.
 */
package ir.sollavik.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;

public class GooglePlayServiceDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ViewGroup rootLayout;
    private GooglePlayServiceListener listener;
    private Button yesButton;
    private Button noButton;

    public GooglePlayServiceDialog(Context context, GooglePlayServiceListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // The title feature is removed before setContentView, as the window requires; the content
        // is set here so the buttons exist before showDialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_google_play_service);
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        yesButton = (Button) findViewById(R.id.btnYes);
        yesButton.setOnClickListener(this);
        noButton = (Button) findViewById(R.id.btnNo);
        noButton.setOnClickListener(this);
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
    }

    private void applyFonts() {
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        yesButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        noButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Non-cancelable, so the back key cannot close it; only the yes and no buttons can.
     */
    public GooglePlayServiceDialog showDialog() {
        this.setCancelable(false);
        this.show();
        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo:
                // Both buttons close the dialog only when a listener exists. With a null listener
                // the dialog stays on screen after either press.
                if (listener != null) {
                    listener.onNo();
                    dismiss();
                }
                break;
            case R.id.btnYes:
                if (listener != null) {
                    listener.onYes();
                    dismiss();
                }
                break;
        }
    }

    public interface GooglePlayServiceListener {
        public void onYes();

        public void onNo();
    }
}

/*
 * Asks the user to confirm cancelling an order and reports the answer through CancelOrderListener.
 * showWithListener sets the layout, makes the dialog non-cancelable, shows it, and then finds and
 * wires the yes and no buttons and applies fonts. Either button reports true or false and closes
 * the dialog.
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

public class CancelOrderDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ViewGroup rootLayout;
    private Button yesButton;
    private Button noButton;
    private CancelOrderListener listener;

    public CancelOrderDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void applyFonts() {
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        yesButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        noButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
    }

    public CancelOrderDialog showWithListener(CancelOrderListener listener) {
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_cancel_order_submit);
        // Non-cancelable, so the back key does not close it; only the two buttons end the dialog,
        // and each one reports an answer.
        this.setCancelable(false);
        this.show();
        // The views are looked up after show; they are already present because setContentView ran
        // above.
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        yesButton = (Button) findViewById(R.id.btnYes);
        yesButton.setOnClickListener(this);
        noButton = (Button) findViewById(R.id.btnNo);
        noButton.setOnClickListener(this);
        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Yes reports true and no reports false. Both buttons close the dialog even when no
            // listener is set.
            case R.id.btnYes:
                if (listener != null)
                    listener.onAnswered(true);
                dismiss();
                break;
            case R.id.btnNo:
                if (listener != null)
                    listener.onAnswered(false);
                dismiss();
                break;
        }
    }

    public interface CancelOrderListener {
        /**
         * ok is true only when the yes button was pressed.
         */
        public void onAnswered(boolean ok);
    }
}

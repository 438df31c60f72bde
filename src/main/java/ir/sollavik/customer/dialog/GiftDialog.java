/*
 * Offers the user a gift, with a caller-supplied title and message, and reports the choice through
 * GiftDialogListener. The constructor sets the layout, wires the get-gift and not-now buttons,
 * applies the IranSans font and fills in both texts. showDialog then makes the dialog
 * non-cancelable, shows it and applies fonts again, this time also giving the buttons the Yekan
 * font.
 */
package ir.sollavik.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;

public class GiftDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ViewGroup rootLayout;
    private GiftDialogListener listener;
    private Button getGiftButton;
    private Button notNowButton;
    private TextView titleText;
    private TextView messageText;

    public GiftDialog(Context context, GiftDialogListener giftDialogListener, String title, String description) {
        super(context);
        this.context = context;
        this.listener = giftDialogListener;
        // The title feature is removed before setContentView, and the content is set here so the
        // views exist before showDialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_get_gift);
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        getGiftButton = (Button) findViewById(R.id.getGift);
        getGiftButton.setOnClickListener(this);
        notNowButton = (Button) findViewById(R.id.notNow);
        notNowButton.setOnClickListener(this);
        titleText=(TextView)findViewById(R.id.title);
        messageText=(TextView)findViewById(R.id.message);
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        titleText.setText(title);
        messageText.setText(description);
    }

    private void applyFonts() {
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        getGiftButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        notNowButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Non-cancelable, so the back key does nothing. Fonts are applied after show, and this call
     * also sets the buttons' own typeface.
     */
    public GiftDialog showDialog() {
        this.setCancelable(false);
        this.show();
        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getGift:
                // A button closes the dialog only when a listener exists. With a null listener
                // neither button closes it, and the back key does not either.
                if (listener != null) {
                    listener.onGetGift();
                    dismiss();
                }
                break;
            case R.id.notNow:
                if (listener != null) {
                    listener.onNotNow();
                    dismiss();
                }
                break;
        }
    }

    public interface GiftDialogListener {
        public void onGetGift();

        public void onNotNow();
    }
}

/*
 * Tells the user a gift order was placed, with a caller-supplied title and message, and waits for
 * a single acknowledgement. The constructor sets the layout, wires the got-it button, applies the
 * IranSans font and fills in both texts. showDialog makes the dialog non-cancelable, shows it and
 * applies fonts again, including the Yekan font on the button.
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

public class GiftOrderedDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ViewGroup rootLayout;
    private GiftOrderedListener listener;
    private Button gotItButton;
    private TextView titleText;
    private TextView messageText;

    public GiftOrderedDialog(Context context, GiftOrderedListener giftDialogListener,
                             String title, String description) {
        super(context);
        this.context = context;
        this.listener = giftDialogListener;
        // The title feature must be requested before setContentView; the content is set in the
        // constructor so the text can be filled in before showDialog.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_get_gift_ordered);
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        gotItButton = (Button) findViewById(R.id.gotit);
        gotItButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title);
        messageText = (TextView) findViewById(R.id.message);
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        titleText.setText(title);
        messageText.setText(description);
    }

    private void applyFonts() {
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        gotItButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Non-cancelable, so the got-it button is the only way the user can close it.
     */
    public GiftOrderedDialog showDialog() {
        this.setCancelable(false);
        this.show();
        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gotit:
                // The listener is called without a null check, so the dialog must be built with a
                // non-null listener before the button is pressed.
                listener.onGotIt();
                dismiss();
                break;
        }
    }

    public interface GiftOrderedListener {
        public void onGotIt();
    }
}

/*
 * Asks the user to confirm deleting an address and reports the choice through
 * DeleteAddressListener. showWithListener sets the layout, makes the dialog cancelable, shows it,
 * and then wires the yes and no buttons and applies fonts. Each button calls its own listener
 * method and closes the dialog.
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

public class DeleteAddressDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private ViewGroup rootLayout;
    private Button yesButton;
    private Button noButton;
    private DeleteAddressListener listener;

    public DeleteAddressDialog(Context context) {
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

    public DeleteAddressDialog showWithListener(DeleteAddressListener listener) {
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_delete_address_submit);
        // Cancelable, so the back key closes the dialog without calling onYes or onNo; a caller
        // waiting on the answer gets neither call in that case.
        this.setCancelable(true);
        this.show();
        // The views are found after show; setContentView has already attached them.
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
            // Both buttons close the dialog whether or not a listener is set, and call the
            // listener only when one exists.
            case R.id.btnYes:
                if (listener != null)
                    listener.onYes();
                dismiss();
                break;
            case R.id.btnNo:
                if (listener != null)
                    listener.onNo();
                dismiss();
                break;
        }
    }

    /**
     * onYes runs for the yes button and onNo for the no button; cancelling the dialog calls
     * neither.
     */
    public interface DeleteAddressListener {
        public void onYes();

        public void onNo();
    }
}

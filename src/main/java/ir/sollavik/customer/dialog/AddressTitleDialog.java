/*
 * Asks the user for a title for an address and returns it through OnTitleSubmittedListener.
 * showWithListener sets up the layout, wires the submit button, applies fonts and shows the
 * dialog. Until it runs, the view fields are null. Submitting passes the entered text to the
 * listener and closes the dialog; an empty field keeps it open.
 */
package ir.sollavik.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;

public class AddressTitleDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnTitleSubmittedListener listener;
    private Button submitButton;
    private ViewGroup rootLayout;
    private EditText titleEdit;

    public AddressTitleDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void applyFonts() {
        new FontApplier().applyFont(context, rootLayout,
                context.getResources().getString(R.string.fontIranSansName));
        submitButton.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
    }

    /**
     * Returns null for an empty field so onClick can ignore it. Only the length is checked, so a
     * title made of spaces, such as " ", is returned as entered.
     */
    private String getTitleText() {
        if (titleEdit.getText().toString().length() != 0)
            return titleEdit.getText().toString();
        return null;
    }

    public AddressTitleDialog showWithListener(OnTitleSubmittedListener listener) {
        this.listener = listener;
        // The title feature must be requested before setContentView, because window features
        // cannot change once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_get_address_title);
        rootLayout = (ViewGroup) findViewById(R.id.lytRoot);
        submitButton = (Button) findViewById(R.id.btnSubmitAddressTitle);
        submitButton.setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.edtAddressTitle);
        applyFonts();
        // Cancelable, so the back key closes the dialog without calling the listener.
        this.setCancelable(true);
        this.show();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitAddressTitle:
                String titleText = getTitleText();
                // With no text or no listener, nothing happens and the dialog stays open for
                // another try.
                if (titleText != null && listener != null) {
                    listener.onTitleSubmitted(titleText);
                    dismiss();
                }
                break;
        }
    }

    public interface OnTitleSubmittedListener {
        public void onTitleSubmitted(String title);
    }
}

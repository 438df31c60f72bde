/*
 * Shows a blocking wait indicator. The constructor removes the title bar, then display sets the
 * layout, makes the dialog non-cancelable, shows it and applies the layout font. Back press and
 * outside taps don't close it, so the caller must dismiss it when the work ends.
 */
package ir.sollavik.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;

public class PleaseWaitDialog extends Dialog {

    private Context context;
    private ViewGroup lytRoot;

    public PleaseWaitDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(context, lytRoot, context.getResources().getString(R.string.fontIranSansName));
    }

    /**
     * The layout is set here rather than in the constructor, after the title feature was requested
     * there.
     */
    public PleaseWaitDialog display() {
        this.setContentView(R.layout.dialog_please_waite);
        lytRoot = (ViewGroup) this.findViewById(R.id.lytRoot);
        this.setCancelable(false);
        this.show();
        applyFonts();
        return this;
    }
}

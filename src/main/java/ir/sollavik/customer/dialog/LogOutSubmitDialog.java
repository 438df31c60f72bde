/*
 * Asks the user to confirm logging out. display inflates the layout, shows the dialog and then
 * looks up and wires the yes and no buttons. onClick calls LogOutListener.onConfirm only for yes,
 * and both buttons dismiss the dialog. Because the dialog is cancelable, a back press or an
 * outside tap closes it without any callback.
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

public class LogOutSubmitDialog extends Dialog
        implements View.OnClickListener {

    private Context context;
    private LogOutListener listener;
    private Button btnYes, btnNo;
    private ViewGroup lytRoot;


    public LogOutSubmitDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(context, lytRoot, context.getResources().getString(R.string.fontIranSansName));
        btnYes.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        btnNo.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));


    }

    /**
     * The views are looked up after show(). This works because setContentView has already
     * installed the layout. applyFonts needs btnYes and btnNo, so it must stay after the lookups.
     */
    public LogOutSubmitDialog display(LogOutListener listener) {
        this.listener = listener;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_log_out_submit);
        this.setCancelable(true);

        this.show();
        lytRoot = (ViewGroup) this.findViewById(R.id.lytRoot);

        btnYes = (Button) this.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(this);
        btnNo = (Button) this.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(this);

        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                // With a null listener, yes just closes the dialog, the same as no.
                if (listener != null) listener.onConfirm();
                dismiss();
                break;
            case R.id.btnNo:
                dismiss();
                break;
        }
    }

    public interface LogOutListener {
        void onConfirm();
    }
}

/*
 * Asks the user to update the app, in a forced or an optional mode, and reports the answer to an
 * UpdateListener as onUpdate or onLater. In forced mode the dialog can't be cancelled and only the
 * update button is visible. In optional mode a dismiss listener turns any close that didn't come
 * from a button, such as a back press or an outside tap, into onLater. actionTaken stops a button
 * press from being reported a second time.
 */
package ir.sollavik.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;

public class UpdateAppDialog extends Dialog
        implements View.OnClickListener {

    private Context context;
    private UpdateListener listener;
    private Button btnYes, btnNo;
    private ViewGroup lytRoot;
    private ImageView acvDivider;
    private TextView txtDescription;

    /**
     * Set by either button before it calls dismiss(). The dismiss listener runs afterwards, sees
     * true and skips its own onLater. Example: pressing no calls onLater once, sets the flag, and
     * the dismiss that follows adds nothing.
     */
    private boolean actionTaken;

    public UpdateAppDialog(Context context) {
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
     * Call once. forced chooses both the cancel behaviour, set before show(), and the texts and
     * visibility, set on views looked up after show() has installed the layout.
     */
    public UpdateAppDialog display(final UpdateListener listener,
                                   boolean forced) {
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_update_app);
        if (!forced) {
            this.setCancelable(true);

            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A back press or an outside tap leaves actionTaken false, so this is where
                    // such a close becomes onLater.
                    if (!actionTaken) listener.onLater();
                }
            });
        } else {
            this.setCancelable(false);
        }

        this.show();
        lytRoot = (ViewGroup) this.findViewById(R.id.lytRoot);
        acvDivider = (ImageView) this.findViewById(R.id.imgButtonDivider);
        txtDescription = (TextView) this.findViewById(R.id.txtUpdateDescription);

        btnYes = (Button) this.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(this);
        btnNo = (Button) this.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(this);

        // Forced mode hides both the no button and its divider, which leaves the update button as
        // the single action.
        if (forced) {
            txtDescription.setText(context.getResources().getString(R.string.forceAppUpdateDescriptionTextView));
            btnYes.setText(context.getResources().getString(R.string.getAppTextView));
            btnNo.setVisibility(View.GONE);
            acvDivider.setVisibility(View.GONE);
        } else {
            txtDescription.setText(context.getResources().getString(R.string.notForceAppUpdateDescriptionTextView));
            btnYes.setText(context.getResources().getString(R.string.yesButton));
            btnNo.setText(context.getResources().getString(R.string.noButton));
        }


        applyFonts();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                if (listener != null) listener.onUpdate();
                // The flag is set before dismiss() because dismiss triggers the dismiss listener
                // that reads it.
                actionTaken = true;
                dismiss();
                break;
            case R.id.btnNo:
                if (listener != null) listener.onLater();
                actionTaken = true;
                dismiss();
                break;
        }
    }

    public interface UpdateListener {
        void onUpdate();

        void onLater();
    }
}

/*
 * Offers mobile data or Wi-Fi as ways to get online and passes the choice to a NoInternetListener.
 * Unlike the other dialogs here, the constructor builds the whole view and wires both buttons, so
 * display only has to show it and apply fonts. The listener is fixed at construction. The dialog
 * is cancelable, so a back press or an outside tap closes it without any callback.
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
import ir.sollavik.customer.Utils.G;

public class NoInternetDialog extends Dialog
        implements View.OnClickListener {

    private Context context;
    private NoInternetListener listener;
    private ViewGroup lytRoot;
    private Button btnMobileData, btnWifi;

    /**
     * requestWindowFeature runs before setContentView, as Android requires. Because the layout is
     * installed here, the buttons exist as soon as the object is built, even before display.
     */
    public NoInternetDialog(Context context,
                            NoInternetListener listener) {
        super(context);
        G.log("Dialog No Internet", context.getClass().getSimpleName());
        this.context = context;
        this.listener = listener;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_no_internte_access);
        lytRoot = (ViewGroup) this.findViewById(R.id.lytRoot);

        btnMobileData = (Button) this.findViewById(R.id.btnMobileData);
        btnMobileData.setOnClickListener(this);
        btnWifi = (Button) this.findViewById(R.id.btnWifi);
        btnWifi.setOnClickListener(this);

        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(context, lytRoot, context.getResources().getString(R.string.fontIranSansName));
    }

    /**
     * Sets the layout-wide font and then gives each button its own typeface. The button calls come
     * last, so their typeface replaces whatever the layout pass set on them.
     */
    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(context, lytRoot, context.getResources().getString(R.string.fontIranSansName));
        btnMobileData.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        btnWifi.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));


    }

    /**
     * Cancelable, so a back press or an outside tap closes the dialog without notifying the
     * listener.
     */
    public NoInternetDialog display() {
        this.setCancelable(true);
        this.show();
        applyFonts();

        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMobileData:
                // dismiss sits inside the null check, so with no listener both buttons do nothing
                // and the dialog stays open.
                if (listener != null) {
                    listener.onMobileData();
                    dismiss();
                }

                break;
            case R.id.btnWifi:
                if (listener != null) {
                    listener.onWifi();
                    dismiss();
                }
                break;
        }
    }

    public interface NoInternetListener {
        void onMobileData();

        void onWifi();
    }
}

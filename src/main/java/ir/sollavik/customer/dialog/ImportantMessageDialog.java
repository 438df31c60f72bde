/*
 * Shows a dialog with the first message of a MessagesResponse and passes that message's id to a
 * MessageListener when the submit button is pressed. The constructor only keeps the context.
 * display builds the views, sets the fonts and shows the dialog, so it must run once before any
 * click can arrive. The message text goes through an a_2 builder before it is set on the TextView.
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

import com.e.a.a.a_2;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.api.response.MessagesResponse;

public class ImportantMessageDialog extends Dialog
        implements View.OnClickListener {

    private Context context;
    private MessageListener listener;
    private Button btnSubmit;
    private ViewGroup lytRoot;

    private MessagesResponse messages;
    private TextView txtMessage;

    public ImportantMessageDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();
        fontApplier.applyFont(context, lytRoot, context.getResources().getString(R.string.fontIranSansName));
        btnSubmit.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontYekanName)));
        txtMessage.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontIranSansWithPostFixName)));

    }

    /**
     * Returns this so the caller can keep the shown dialog. messages.getData() must hold at least
     * one entry, because both the text shown here and the id reported in onClick come from index
     * 0.
     */
    public ImportantMessageDialog display(MessageListener listener, MessagesResponse messages) {
        this.messages = messages;
        this.listener = listener;
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_show_important_messages);
        lytRoot = (ViewGroup) this.findViewById(R.id.lytRoot);

        btnSubmit = (Button) this.findViewById(R.id.btnSubmitMessage);
        btnSubmit.setOnClickListener(this);
        txtMessage = (TextView) this.findViewById(R.id.txtMessage);

        a_2 builder = new a_2();
        builder.b(messages.getData().get(0).getMessage());
        builder.a().a("IRANSansMobile_Light.ttf").b();
        txtMessage.setText(builder.b());
        applyFonts();
        // Back press and outside taps leave the dialog open, so the submit button is the way to
        // close it from the UI.
        this.setCancelable(false);
        this.show();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitMessage:
                if (listener != null) {
                    // The id comes from the same first entry that supplied the text. The dialog is
                    // dismissed even when no listener was set.
                    listener.onSubmit(messages.getData().get(0).getId());
                }
                dismiss();
                break;
        }
    }

    public interface MessageListener {
        void onSubmit(String importantId);
    }
}

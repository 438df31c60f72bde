/*
 * Shows the support phone number and opens the dialer with it. The number is read from
 * PrefsManager when the view is built, and again whenever the host calls showSupportPhone. It is
 * kept in supportPhone for dialSupport. Only the call button is wired to a click.
 */
package ir.sollavik.customer.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;

public class SupportFragment extends NamedFragment implements View.OnClickListener {
    private ViewGroup rootLayout;
    private TextView supportText;
    private Button callButton;
    private String supportPhone;
    private TextFormatter phoneFormatter;

    /**
     * Creates the formatter before showSupportPhone, which uses it.
     */
    private void initViews(View view) {
        phoneFormatter = new TextFormatter();
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        supportText = (TextView) view.findViewById(R.id.txtCallSupport);
        callButton = (Button) view.findViewById(R.id.btnCallSupport);
        callButton.setOnClickListener(this);
        applyFonts();
        showSupportPhone();
    }

    /**
     * There is no activity check here; it is reached from onCreateView, while the fragment is
     * attached.
     */
    private void applyFonts() {
        FontApplier applier = new FontApplier();
        applier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
        callButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    private void dialSupport() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + supportPhone));
        startActivity(callIntent);
    }

    public void showSupportPhone() {
        if (getActivity() != null) {
            // The number comes from PrefsManager.getSupportTell. The raw value is dialed, while the
            // formatted value is displayed.
            supportPhone = new PrefsManager(getActivity()).getSupportTell();
            supportText.setText(phoneFormatter.format(supportPhone));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCallSupport:
                dialSupport();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_support, container, false);
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        supportText = (TextView) view.findViewById(R.id.txtCallSupport);
        callButton = (Button) view.findViewById(R.id.btnCallSupport);
        callButton.setOnClickListener(this);
        // initViews repeats these lookups and the listener binding, then applies fonts and shows
        // the number.
        initViews(view);
        return view;
    }
}

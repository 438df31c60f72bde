/*
 * Shows the new-order tab, with a looping Lottie animation and a button. When a RefreshListener is
 * set, the button fires it, logs a Flurry event and locks itself behind a visible progress bar
 * until hideProgress unlocks it. The fragment whose view was created last is kept in a static
 * field so other code can reach it through getInstance.
 */
package ir.sollavik.customer.fragment;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.flurry.android.FlurryAgent;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.callback.RefreshListener;

public class NewOrderFragment extends NamedFragment implements View.OnClickListener {
    /**
     * Holds the fragment whose view was created most recently; it stays null until onCreateView
     * first runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static NewOrderFragment instance;
    private RefreshListener newOrderListener;
    private ProgressBar progressBar;
    private Button      newOrderButton;
    private ViewGroup   rootLayout;
    private ViewGroup   animationContainer;
    public LottieAnimationView animationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tab_new_order, container, false);
        rootLayout = (ViewGroup) root.findViewById(R.id.lytRoot);
        animationContainer = (ViewGroup) root.findViewById(R.id.lytAnimContainer);

        progressBar = (ProgressBar) root.findViewById(R.id.prgRequestDelivery);
        newOrderButton = (Button) root.findViewById(R.id.btnNewOrder);
        newOrderButton.setOnClickListener(this);
        animationView=(LottieAnimationView) root.findViewById(R.id.anmNewOrder);
        // The animation file and its images are loaded from the app's assets by file name and
        // folder.
        animationView.setAnimation("btn_new_order_anim.json");
        animationView.setImageAssetsFolder("images/");
        animationView.loop(true);
        animationView.playAnimation();
        setupTypefaces();
        // Set only after the views are bound, so an instance obtained through getInstance already
        // has its button and progress bar.
        instance = this;
        return root;
    }

    private void setupTypefaces() {
        new FontApplier().applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
        newOrderButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.fontYekanName)));
    }

    public static NewOrderFragment getInstance() {
        return instance;
    }

    public void setNewOrderListener(RefreshListener listener) {
        newOrderListener = listener;
    }

    /**
     * Undoes the lock set in onClick. It touches the button and progress bar, so the view must
     * already exist.
     */
    public void hideProgress() {
        newOrderButton.setClickable(true);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNewOrder:
                // With no listener set, a tap does nothing: no event is logged and nothing is
                // locked.
                if (newOrderListener != null) {
                    newOrderListener.onRefresh();
                    // Passing true makes this a timed Flurry event.
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgNewOrderBtnNewOrder),
                            true);
                    newOrderButton.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // The padding of the animation container is changed only while the fragment is
                    // attached.
                    if (getActivity()!=null) animationContainer.setPadding(16,0,16,0);
                }
                break;
        }
    }
}

/*
 * Fills the profile tab from a user response and turns tile taps into listener callbacks,
 * analytics events or the edit-profile screen. Within this class, the loading view is hidden only
 * by revealLoading: a circular animation run once at the next layout pass, backed by a 3-second
 * timer that hides the view if the animation has not ended. showProfile and showError both run
 * that reveal, and showError also turns the no-data view into a retry button. Everything depends
 * on bindViews having run in onCreateView, which also decides the free-credit tile's visibility
 * from PrefsManager.
 */
package ir.sollavik.customer.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import ir.sollavik.customer.Activities.ActEditProfile;
import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.PrefsManager;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.api.response.UserPropertiesResponse;
import ir.sollavik.customer.callback.ProfileListener;
import ir.sollavik.customer.dialog.LogOutSubmitDialog;

import java.text.DecimalFormat;

/**
 * Profile tab. It shows the name, phone, credit and picture from a UserPropertiesResponse, and
 * forwards tile taps to a ProfileListener set through setListener.
 */
public class UserProfileFragment extends NamedFragment implements View.OnClickListener {
    /**
     * Created in bindViews. Every string shown in the name, phone and credit views passes through
     * its format.
     */
    private TextFormatter textHelper;
    private Button logOutButton;
    private ViewGroup rootLayout;
    private ViewGroup loadingLayout;
    private ViewGroup noDataLayout;
    private TextView nameText;
    private TextView phoneText;
    private TextView creditText;
    private ViewGroup editProfileLayout;
    private ViewGroup increaseCreditLayout;
    private ViewGroup freeCreditLayout;
    private ViewGroup manageAddressesLayout;
    private ViewGroup giftCardsLayout;
    private CircleImageView profileImage;
    private UserPropertiesResponse user;
    /**
     * Set only through setListener and may stay null; every branch that calls it checks for null
     * first.
     */
    private ProfileListener listener;

    /**
     * Must run before showProfile, since it creates textHelper and looks up the views showProfile
     * writes to.
     */
    private void bindViews(View v) {
        textHelper = new TextFormatter();
        rootLayout = (ViewGroup) v.findViewById(R.id.lytRoot);
        noDataLayout = (ViewGroup) v.findViewById(R.id.lytNoData);
        loadingLayout = (ViewGroup) v.findViewById(R.id.lytLoading);
        logOutButton = (Button) v.findViewById(R.id.btnLogOut);
        logOutButton.setOnClickListener(this);
        nameText = (TextView) v.findViewById(R.id.txtUserName);
        phoneText = (TextView) v.findViewById(R.id.txtUserPhoneNumber);
        creditText = (TextView) v.findViewById(R.id.txtUserCredit);
        editProfileLayout = (ViewGroup) v.findViewById(R.id.lytEditProfile);
        increaseCreditLayout = (ViewGroup) v.findViewById(R.id.lytIncreaseCredit);
        freeCreditLayout = (ViewGroup) v.findViewById(R.id.lytFreeCredit);
        manageAddressesLayout = (ViewGroup) v.findViewById(R.id.lytManageAddresses);
        giftCardsLayout = (ViewGroup) v.findViewById(R.id.lytGiftCards);
        // The free-credit tile is shown only when the stored preference enables referral codes.
        // When no activity is attached, the tile keeps its layout-defined visibility.
        if (getActivity() != null) {
            PrefsManager prefsManager = new PrefsManager(getActivity());
            if (prefsManager.isReferrerCodeEnable()) {
                freeCreditLayout.setVisibility(View.VISIBLE);
            } else {
                freeCreditLayout.setVisibility(View.GONE);
            }
        }
        editProfileLayout.setOnClickListener(this);
        increaseCreditLayout.setOnClickListener(this);
        // The click listener is set even when the tile is GONE, but a GONE view receives no taps,
        // so it has no effect then.
        freeCreditLayout.setOnClickListener(this);
        manageAddressesLayout.setOnClickListener(this);
        giftCardsLayout.setOnClickListener(this);
        profileImage = (CircleImageView) v.findViewById(R.id.imgUserProfile);
        applyFonts();
    }

    /**
     * The tree-wide IranSans pass runs first, so the Yekan log-out typeface and the medium name
     * typeface are set after it and win if that pass also reached those views.
     */
    private void applyFonts() {
        FontApplier fontApplier = new FontApplier();

        fontApplier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));

        Typeface tf_yekan = Typeface.createFromAsset(getActivity().getAssets(),
                getResources().getString(R.string.fontYekanName));

        logOutButton.setTypeface(tf_yekan);

        Typeface tf_mediumWithPostFix = Typeface.createFromAsset(getActivity().getAssets(),
                getResources().getString(R.string.fontIranSansMediumWithPostFixName));

        nameText.setTypeface(tf_mediumWithPostFix);
    }

    private void revealLoading() {
        // A one-element array lets the animation listener and the delayed Runnable share a flag
        // that the inner classes can change.
        final boolean[] revealed = {false};
        loadingLayout.postInvalidate();
        // Waits for the next layout pass so the view's bounds are known. The listener removes
        // itself after running, so one call animates only once.
        loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                loadingLayout.setVisibility(View.VISIBLE);
                try {
                    // The centre uses a quarter of the summed edges. For example, left 0, right
                    // 1080, top 0 and bottom 1920 give centerX 270 and centerY 480, and
                    // finalRadius is hypot(810, 1440) ≈ 1652, which reaches the farthest corner.
                    int centerX = (loadingLayout.getLeft() + loadingLayout.getRight()) / 4;
                    int centerY = (loadingLayout.getTop() + loadingLayout.getBottom()) / 4;
                    float finalRadius = (float) Math.hypot(
                            Math.max(centerX, loadingLayout.getWidth() - centerX),
                            Math.max(centerY, loadingLayout.getHeight() - centerY));
                    // The radius goes from finalRadius down to 0, so the circle shrinks and the
                    // view disappears rather than appears.
                    SupportAnimator anim = ViewAnimationUtils.createCircularReveal(loadingLayout, centerX, centerY, finalRadius, 0.0F);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(getResources().getInteger(R.integer.circularRevealAnimationTimeSlow));
                    anim.addListener(new SupportAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart() {

                        }

                        @Override
                        public void onAnimationEnd() {
                            // Hides the view for good and sets the flag, so the 3-second fallback
                            // then does nothing.
                            loadingLayout.setVisibility(View.INVISIBLE);
                            revealed[0] = true;
                        }

                        @Override
                        public void onAnimationCancel() {

                        }

                        @Override
                        public void onAnimationRepeat() {

                        }
                    });
                    anim.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the listener is removed even when the animation fails.
                loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // hide the loading view anyway if the reveal animation has not ended by then
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!revealed[0])
                    loadingLayout.setVisibility(View.INVISIBLE);
            }
        }, 3000);
    }

    /**
     * Shows the no-data view with a retry tap that calls the listener's onRetry and makes the
     * loading view visible again.
     */
    public void showError() {
        if (getActivity() != null) {
            noDataLayout.setVisibility(View.VISIBLE);
            // Replaces any earlier retry listener on the no-data view, so repeated errors still
            // give one callback per tap.
            noDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.log(className, "FrgReportOnRetry");
                    if (listener != null) {
                        listener.onRetry();
                    }
                    // Shown even without a listener. Only a later revealLoading call, or a
                    // fallback timer still pending, hides it again.
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            });
            revealLoading();
        }
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the response for later tile taps. The free-credit and increase-credit taps read it, so
     * they do nothing until showProfile has run.
     */
    public void showProfile(final UserPropertiesResponse userResponse) {
        if (getActivity() != null) {
            noDataLayout.setVisibility(View.INVISIBLE);
            revealLoading();
            // Stored before the views are filled, so a failure further down still leaves the
            // response available to the tiles.
            this.user = userResponse;
            nameText.setText(textHelper.format(userResponse.getData().getName()));
            // The phone is shown after the zeroTextView string resource, and both are passed
            // through the formatter together.
            phoneText.setText(textHelper.format(getResources().getString(R.string.zeroTextView)
                    + userResponse.getData().getPhone()));
            // The placeholder shows while loading and also on failure. Success draws a 2-wide
            // green border, and failure a black border of width 0, which is no border.
            Picasso.with(getActivity()).load(userResponse.getData().getImageUrl())
                    .placeholder(R.drawable.ic_default_user_profile_empty_inside)
                    .error(R.drawable.ic_default_user_profile_empty_inside)
                    .into(profileImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            profileImage.setBorderColor(ContextCompat
                                    .getColor(profileImage.getContext(), R.color.colorGreen));
                            profileImage.setBorderWidth(2);
                        }

                        @Override
                        public void onError() {
                            profileImage.setBorderColor(ContextCompat
                                    .getColor(profileImage.getContext(), R.color.colorBlack));
                            profileImage.setBorderWidth(0);
                        }
                    });
            // Groups thousands, e.g. a credit of "1500000" becomes 1,500,000 in a locale that uses
            // commas, and the price unit is then appended.
            DecimalFormat decimalFormat = new DecimalFormat("#,###");
            // A credit string that is not a whole number within int range makes parseInt throw,
            // after the name, phone and image have already been set.
            creditText.setText(textHelper.format(decimalFormat
                    .format(Integer.parseInt(userResponse.getData().getCredit())) + " "
                    + getResources().getString(R.string.priceUnitTextView)));
        }
    }

    /**
     * Every branch but edit profile does nothing without a listener, and the credit tiles nothing
     * without a loaded profile. Each tile maps to a different ProfileListener callback, so the
     * host tells the actions apart by which callback fires.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnLogOut:
                if (listener != null) {
                    // Logout goes through a confirmation dialog, and onLogOut fires only when the
                    // user confirms.
                    new LogOutSubmitDialog(getActivity()).display(new LogOutSubmitDialog.LogOutListener() {
                        @Override
                        public void onConfirm() {
                            listener.onLogOut();
                            // Logged only after the host has handled the confirmed logout.
                            FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgUserProfileBtnLogOut), true);
                        }
                    });
                }
                break;
            case R.id.lytFreeCredit:
                if (listener != null && user != null) {
                    listener.onFreeCredit(user.getData().getReferralCode());
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgUserProfileBtnShare), true);
                }
                break;
            case R.id.lytGiftCards:
                if (listener != null) {
                    listener.onGiftCards();
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgUserProfileBtnGiftCards), true);
                }
                break;
            case R.id.lytIncreaseCredit:
                if (listener != null && user != null) {
                    // Here the event is logged before the callback, unlike the other tiles.
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgUserProfileBtnIncreaseCredit), true);
                    // Passes the raw credit string, not the grouped text shown on screen.
                    listener.onIncreaseCredit(user.getData().getCredit());
                }
                break;
            case R.id.lytManageAddresses:
                if (listener != null) {
                    listener.onManageAddresses();
                    FlurryAgent.logEvent(getResources().getString(R.string.flurryFrgUserProfileBtnFavoriteAddresses), true);
                }
                break;
            case R.id.lytEditProfile:
                // Opens the edit screen directly and logs no analytics event.
                startActivity(new Intent(getActivity(), ActEditProfile.class));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_user_profile, container, false);
        // bindViews also applies fonts and sets the free-credit visibility. No data is requested
        // here, so the host must call showProfile or showError.
        bindViews(view);
        return view;
    }
}

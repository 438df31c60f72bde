/*
 * Lists gift cards for an order and lets the user submit a gift-card code, with all data loading
 * delegated to an OrderListener set through setListener. The host answers load requests by calling
 * showGiftCards, showEmpty or showRetry. showGiftCards routes to showList, which rebuilds the
 * RecyclerView adapter, or to showEmpty. A loading overlay covers the content until
 * showLoadingAnimation shrinks it away with a circular reveal. The refreshed flag links
 * pull-to-refresh to the next list build so that the overlay animation is skipped for that build.
 */
package ir.sollavik.customer.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.ToastHelper;
import ir.sollavik.customer.adapter.GiftCardAdapter;
import ir.sollavik.customer.callback.OrderListener;
import ir.sollavik.customer.model.response.PriceQuote;

import java.util.ArrayList;

public class GiftCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag for G.log calls.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Read only when setupGiftCardList builds the adapter, so it must be set before the gift cards
     * are shown.
     */
    private boolean selectable;
    private View rootView;
    private OrderListener listener;
    private ViewGroup rootLayout, loadingLayout, noDataLayout, noListLayout;
    private TextInputLayout codeInputLayout;
    private EditText codeEditText;
    private Button submitButton;
    private RecyclerView giftCardList;
    /**
     * True between a pull-to-refresh and the next list build; that build skips the overlay
     * animation and resets the flag.
     */
    private boolean refreshed;
    /**
     * Last list passed to showGiftCards; it is handed to each new adapter.
     */
    private ArrayList<PriceQuote> giftCards;
    private MaterialRefreshLayout refreshLayout;
    private GiftCardAdapter adapter;

    private void bindViews(View view) {
        rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
        loadingLayout = (ViewGroup) view.findViewById(R.id.lytLoading);
        noListLayout = (ViewGroup) view.findViewById(R.id.lytNoGiftList);
        codeInputLayout = (TextInputLayout) view.findViewById(R.id.lytGiftCardCode);
        noDataLayout = (ViewGroup) view.findViewById(R.id.lytNoDataGot);
        giftCardList = (RecyclerView) view.findViewById(R.id.rclGiftCardList);
        refreshLayout = (MaterialRefreshLayout) view.findViewById(R.id.refreshLayout);
        codeEditText = (EditText) view.findViewById(R.id.edtGiftCardCode);
        submitButton = (Button) view.findViewById(R.id.btnSubmitGiftCode);
        submitButton.setOnClickListener(this);
        // Runs after the fields are bound because applyFonts uses rootLayout and codeInputLayout.
        applyFonts();
    }

    private void applyFonts() {
        if (getActivity() != null) {
            FontApplier fontApplier = new FontApplier();
            fontApplier.applyFont(getActivity(), rootLayout, getResources().getString(R.string.fontIranSansName));
            codeInputLayout.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    getResources().getString(R.string.fontIranSansMediumWithPostFixName)));
        }
    }


    /**
     * Hides the loading overlay with a shrinking circular reveal on the next layout pass, with a
     * 3000 ms fallback that hides it if the animation has not ended.
     */
    private void showLoadingAnimation() {
        if (getActivity() != null) {
            // A one-element array lets both anonymous callbacks share and set the flag.
            final boolean[] revealed = {false};
            loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    loadingLayout.setVisibility(View.VISIBLE);
                    try {
                        // The centre sits at a quarter of the summed edges. For left 0, right
                        // 1080, top 0 and bottom 1920 this gives cx 270 and cy 480. The radius is
                        // then hypot(810, 1440), about 1652, the distance to the farthest corner.
                        int cx = (loadingLayout.getLeft() + loadingLayout.getRight()) / 4;
                        int cy = (loadingLayout.getTop() + loadingLayout.getBottom()) / 4;
                        float finalRadius = (float) Math.hypot(Math.max(cx, loadingLayout.getWidth() - cx), Math.max(cy, loadingLayout.getHeight() - cy));
                        // The radius runs from finalRadius down to 0, so the circle closes and the
                        // overlay disappears rather than appears.
                        io.codetail.animation.SupportAnimator anim = io.codetail.animation.ViewAnimationUtils.createCircularReveal(loadingLayout, cx, cy, finalRadius, 0.0F);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.setDuration(getResources().getInteger(R.integer.circularRevealAnimationTimeSlow));
                        anim.addListener(new io.codetail.animation.SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {
                            }

                            @Override
                            public void onAnimationEnd() {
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
                    // Removed after the first pass so that one call plays the animation only once.
                    loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Forces a layout pass so that the global-layout listener actually fires.
            loadingLayout.postInvalidate();
            loadingLayout.requestLayout();
            // Hide the loading view anyway if the animation did not finish in time
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!revealed[0]) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Clears the empty and error views before the list is rebuilt.
     */
    private void showList() {
        if (getActivity() != null) {
            noDataLayout.setVisibility(View.INVISIBLE);
            noListLayout.setVisibility(View.INVISIBLE);
            setupGiftCardList();
        }
    }

    /**
     * Builds a new adapter from giftCards on every call instead of updating the old one.
     */
    private void setupGiftCardList() {
        GiftCardAdapter.OnGiftCardSelectedListener selectedListener =
                new GiftCardAdapter.OnGiftCardSelectedListener() {
                    @Override
                    public void onGiftCardSelected(PriceQuote priceQuote) {
                        if (listener != null) {
                            listener.onGiftCardSelected(priceQuote);
                        }
                    }
                };
        adapter = new GiftCardAdapter(getActivity(), giftCards, selectedListener, selectable);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        giftCardList.setLayoutManager(layoutManager);
        giftCardList.setItemAnimator(new DefaultItemAnimator());
        giftCardList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Pull-to-refresh asks the listener to reload through onLoadGiftCards with 0. New data
        // comes back through showGiftCards or showRetry.
        refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                if (listener != null) {
                    listener.onLoadGiftCards(GiftCardFragment.this, 0);
                }
                refreshed = true;
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {

            }
        });
        // After a pull-to-refresh the refresh indicator already showed progress, so the overlay
        // animation is skipped once and the next load animates again.
        if (!refreshed) {
            showLoadingAnimation();
        } else refreshed = false;
    }

    /**
     * Returns null and shows a toast when the field is empty; whitespace-only text counts as
     * entered.
     */
    private String getEnteredCode() {
        String code = null;
        if (codeEditText.getText().toString().length() > 0) {
            code = codeEditText.getText().toString();
        } else {
            if (getActivity() != null) {
                new ToastHelper().showToast(getActivity(), getResources().getString(R.string.toastEnterGiftCardCode));
            }
        }
        return code;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public GiftCardFragment setListener(OrderListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The error view stays clickable. A tap sends a new load request with 0 and shows the overlay,
     * and the overlay is dismissed again by the next showGiftCards.
     */
    public void showRetry() {
        if (getActivity() != null) {
            noDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.log(tag, "FrgReportOnRetry");
                    if (listener != null) {
                        listener.onLoadGiftCards(GiftCardFragment.this, 0);
                    }
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The loading view is up again, so the list that follows must play its reveal.
                    refreshed = false;
                }
            });
            showLoadingAnimation();
        }
    }

    /**
     * priceQuotes must not be null, because its size is logged before the activity check. The
     * method clears the code field and stops the refresh indicator before choosing between the
     * empty and list views.
     */
    public void showGiftCards(ArrayList<PriceQuote> priceQuotes) {
        G.log(tag, "showing giftCards by size : " + priceQuotes.size());
        if (getActivity() != null) {
            codeEditText.setText("");
            refreshLayout.finishRefresh();
            giftCards = priceQuotes;
            if (priceQuotes.size() == 0) {
                showEmpty();

            } else {
                showList();
            }
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Only shows the overlay; it is hidden by showLoadingAnimation through showList, showEmpty or
     * showRetry.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the no-list view and dismisses the overlay; the adapter is not rebuilt.
     */
    public void showEmpty() {
        noListLayout.setVisibility(View.VISIBLE);
        showLoadingAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitGiftCode:
                // getEnteredCode runs twice. For an empty field the first call returns null and
                // short-circuits, so the toast appears once. For a filled field both calls return
                // the same text.
                if (listener != null && getEnteredCode() != null) {
                    listener.onGiftCodeSubmitted(getEnteredCode());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        G.log(tag, " onCreate view of  FrgGiftCard");
        // Kept in a field; the views bound below come from this inflated layout.
        rootView = inflater.inflate(R.layout.fragment_gift_card, container, false);
        bindViews(rootView);
        return rootView;
    }

}

/*
 * Shows a searchable, pageable list of addresses. showAddresses receives each page: offset 0
 * replaces allAddresses and any other offset appends to it. shownAddresses is then rebuilt as a
 * full copy, and setupList creates a fresh adapter over it. The search box filters shownAddresses
 * in place from allAddresses, and removeAddress deletes from both lists. addressCount follows the
 * size of allAddresses and serves as the offset for the next load-more request. A circular
 * animation plays over the loading layer on the first load and on retry, but not after a pull.
 */
package ir.sollavik.customer.fragment;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

import com.cjj.MaterialRefreshLayout;

import java.util.ArrayList;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.adapter.AddressAdapter;
import ir.sollavik.customer.callback.ResponseCallback;
import ir.sollavik.customer.model.AddressDetails;

/**
 * Address list with search, pull-to-refresh and load-more. Selections go to
 * ResponseCallback.onAddressSelected, deletions to onAddressDeleted, and reload or next-page
 * requests to onLoadAddresses.
 */
public class AddressListFragment extends Fragment implements View.OnClickListener {
    private final String tag = this.getClass().getSimpleName();
    private ResponseCallback listener;
    private ViewGroup lytRoot, lytLoading, lytNoDataGot;
    private ViewGroup lytNoAddress;
    private View rootView;
    /**
     * Set when a pull-to-refresh or load-more asks for data. The next setupList reads it to skip
     * the loading animation and then clears it. While it is set, showRetry shows nothing.
     */
    private boolean refreshing;
    /**
     * Read only when setupList builds the adapter, so enableEditing takes effect at the next
     * showAddresses.
     */
    private boolean editingEnabled;
    /**
     * Holds every address received so far across all pages. The adapter holds shownAddresses,
     * which is why filtering clears and refills that list instead of replacing it.
     */
    private ArrayList<AddressDetails> allAddresses;
    private ArrayList<AddressDetails> shownAddresses;
    /**
     * Used as the load-more offset. Example: after pages of 10 and 10 it is 20, so the next
     * request starts at 20.
     */
    private int addressCount;
    private MaterialRefreshLayout refreshLayout;
    private RecyclerView rclAddressList;
    private AddressAdapter adapter;
    private EditText edtSearchAddress;
    private TextInputLayout lytSearchAddress;


    private void initViews(View rootView) {
        lytRoot = (ViewGroup) rootView.findViewById(R.id.lytRoot);
        lytRoot.setOnClickListener(this);

        lytLoading = (ViewGroup) rootView.findViewById(R.id.lytLoading);
        lytNoAddress = (ViewGroup) rootView.findViewById(R.id.lytNoAddress);
        lytNoDataGot = (ViewGroup) rootView.findViewById(R.id.lytNoDataGot);
        rclAddressList = (RecyclerView) rootView.findViewById(R.id.rclAddressList);
        refreshLayout = (MaterialRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        edtSearchAddress = (EditText) rootView.findViewById(R.id.edtSearchAddress);
        lytSearchAddress = (TextInputLayout) rootView.findViewById(R.id.lytSearchAddress);

        // The filter runs on each keystroke through onTextChanged and works from allAddresses, so
        // deleting characters brings matches back.
        edtSearchAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                G.log(tag, "beforeTextChanged " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                G.log(tag, "onTextChanged: " + s);
                filterAddresses(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
                G.log(tag, "afterTextChanged " + s);
            }


        });
        // The TextInputLayout's typeface is set on its own, separately from the layout-wide font
        // that applyFonts sets.
        lytSearchAddress.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                getResources().getString(R.string.fontIranSansWithPostFixName)));
        applyFonts();
    }

    /**
     * Case-sensitive substring match on title, name or address. An empty search matches every
     * address. Nothing is filtered before the first page has built the adapter.
     */
    private void filterAddresses(String search) {
        if (adapter == null) return;
        shownAddresses.clear();
        for (AddressDetails address : allAddresses) {
            // The checks short-circuit, so a title match never reads the name or address. Any
            // field that is reached must be non-null, or contains throws.
            if (address.getTitle().contains(search) || address.getName().contains(search) || address.getAddress().contains(search)) {
                shownAddresses.add(address);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void applyFonts() {
        if (getActivity() != null) {
            FontApplier fontApplier = new FontApplier();
            fontApplier.applyFont(getActivity(), lytRoot, getResources().getString(R.string.fontIranSansName));
        }
    }

    /**
     * Makes the loading layer visible on the next layout pass, when it has real bounds. It then
     * runs a circular reveal that shrinks from radius to 0 and hides the layer when the animation
     * ends. A runnable posted with a 3000 delay hides the layer if the animation never finished,
     * for example when the try block threw.
     */
    private void showLoading() {


        G.log(tag, "loading left " + lytLoading.getLeft());
        if (getActivity() != null) {
            // A one-element array, because the anonymous listener and runnable can only capture
            // final locals yet need to change this flag.
            final boolean[] revealed = {false};
            lytLoading.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    lytLoading.setVisibility(View.VISIBLE);

                    try {
                        // Example: left 0, right 800, top 0, bottom 1200 gives cx 200 and cy 300.
                        // The radius is then hypot(max(200, 600), max(300, 900)) = hypot(600, 900)
                        // ≈ 1081.7, which is the distance to the farthest corner.
                        int cx = (lytLoading.getLeft() + lytLoading.getRight()) / 4;
                        int cy = (lytLoading.getTop() + lytLoading.getBottom()) / 4;

                        float radius = (float) Math.hypot(Math.max(cx, lytLoading.getWidth() - cx), Math.max(cy, lytLoading.getHeight() - cy));

                        io.codetail.animation.SupportAnimator revealAnimator =
                                io.codetail.animation.ViewAnimationUtils.createCircularReveal(lytLoading, cx, cy, radius, 0);
                        revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        revealAnimator.setDuration(getResources().getInteger(R.integer.circularRevealAnimationTimeSlow));

                        revealAnimator.addListener(new io.codetail.animation.SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {
                            }

                            @Override
                            public void onAnimationEnd() {
                                lytLoading.setVisibility(View.INVISIBLE);
                                revealed[0] = true;
                            }

                            @Override
                            public void onAnimationCancel() {
                            }

                            @Override
                            public void onAnimationRepeat() {
                            }
                        });
                        revealAnimator.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The listener is removed after its first run so that later layout passes
                    // don't start the animation again.
                    lytLoading.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });
            lytLoading.postInvalidate();
            // Forces a layout pass so the global layout listener fires even if nothing else on
            // screen changes.
            lytLoading.requestLayout();
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!revealed[0]) lytLoading.setVisibility(View.INVISIBLE);
                }
            }, 3000);
        }

    }

    /**
     * Hides both empty-state layers and rebuilds the list. Nothing happens once the fragment has
     * no activity.
     */
    private void hideEmptyViews() {
        if (getActivity() != null) {
            lytNoDataGot.setVisibility(View.INVISIBLE);
            lytNoAddress.setVisibility(View.INVISIBLE);
            setupList();
        }
    }

    /**
     * Builds a new adapter over the current shownAddresses on every call and passes item
     * selections and deletions on to listener. It also registers the refresh listener again: a
     * pull asks for offset 0, and load-more asks from addressCount.
     */
    private void setupList() {


        AddressAdapter.OnAddressActionListener addressActionListener = new AddressAdapter.OnAddressActionListener() {

            @Override
            public void onAddressSelected(int selectedAddressPosition, String selectedAddressId, AddressDetails addressDetails) {
                if (listener != null) listener.onAddressSelected(selectedAddressPosition, selectedAddressId, addressDetails);

            }

            @Override
            public void onAddressDeleted(int deletedAddressPosition, String deletedAddressId, AddressDetails addressDetails) {
                if (listener != null) listener.onAddressDeleted(deletedAddressPosition, deletedAddressId, addressDetails);
            }
        };

        adapter = new AddressAdapter(getActivity(), shownAddresses, addressActionListener, editingEnabled);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rclAddressList.setLayoutManager(linearLayoutManager);
        rclAddressList.setItemAnimator(new DefaultItemAnimator());
        rclAddressList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        refreshLayout.setMaterialRefreshListener(new com.cjj.MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshing = true;
                if (listener != null) listener.onLoadAddresses(AddressListFragment.this, 0);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                refreshing = true;
                if (listener != null) listener.onLoadAddresses(AddressListFragment.this, addressCount);
            }
        });


        // After a pull or load-more the refresh layout's own indicator was on screen, so the
        // loading animation is skipped and the flag is cleared. A first load or a retry runs the
        // animation.
        if (!refreshing) showLoading();
        else refreshing = false;
    }

    private void showNoAddressLayout() {
        lytNoAddress.setVisibility(View.VISIBLE);
        // The list is rebuilt over the empty addresses, so no earlier ones stay on screen.
        setupList();

    }

    public AddressListFragment setListener(ResponseCallback listener) {
        this.listener = listener;
        return this;
    }


    /**
     * Shows the retry layer only when nothing has loaded and no refresh is pending. Tapping it
     * asks for offset 0 again. A failed pull or load-more leaves the current list in place.
     */
    public void showRetry() {
        if (getActivity() != null) {
            if (addressCount == 0 && !refreshing) {
                lytNoDataGot.setVisibility(View.VISIBLE);
                lytNoDataGot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        G.log(tag, "FrgReportOnRetry");
                        if (listener != null) listener.onLoadAddresses(AddressListFragment.this, 0);
                        lytLoading.setVisibility(View.VISIBLE);
                    }
                });
                showLoading();
            }


        }
    }

    /**
     * Removes every entry with this id from both lists. The loops walk backwards so that remove(i)
     * doesn't skip the element that shifts into index i. addressCount follows allAddresses, so the
     * next load-more offset drops by the number of entries removed.
     */
    public void removeAddress(String addressId) {

        if (shownAddresses.size() > 0) {
            for (int i = shownAddresses.size() - 1; i >= 0; i--) {
                if (shownAddresses.get(i).getId().equals(addressId)) {
                    shownAddresses.remove(i);
                }
            }
        }
        for (int i = allAddresses.size() - 1; i >= 0; i--) {
            if (allAddresses.get(i).getId().equals(addressId)) allAddresses.remove(i);
        }
        addressCount = allAddresses.size();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A non-zero offset needs an earlier offset-0 call, because allAddresses is null until then.
     * Any active search is not applied again, since shownAddresses becomes a copy of everything.
     * Example: offset 0 with 10 entries gives a count of 10. Offset 10 with 5 more gives 15. A
     * later offset 0 with an empty list gives 0 and shows the no-address layer.
     */
    public void showAddresses(ArrayList<AddressDetails> addresses, int offset) {
        G.log(tag, "showing fullAddressesArray by size : " + addresses.size());
        if (getActivity() != null) {
            // Both finish calls run, so whichever indicator a pull or load-more started is
            // stopped.
            refreshLayout.finishRefreshLoadMore();
            refreshLayout.finishRefresh();

            // Offset 0 keeps the caller's list object itself as allAddresses, so later removals
            // and appends change that list.
            if (offset == 0)
                allAddresses = addresses;
            else
                allAddresses.addAll(addresses);
            addressCount = allAddresses.size();
            shownAddresses = new ArrayList<>();
            shownAddresses.addAll(allAddresses);
            if (addressCount == 0) showNoAddressLayout();
            else hideEmptyViews();
        }

    }

    public void enableEditing() {
        this.editingEnabled = true;

    }

    /**
     * The root does nothing when tapped. Registering a click listener makes it clickable, so taps
     * stop at the root.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lytRoot:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        G.log(tag, " onCreate view of  FrgAddressList");
        rootView = inflater.inflate(R.layout.fragment_address_list, container, false);
        initViews(rootView);
        return rootView;
    }
}

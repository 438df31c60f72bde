/*
 * RecyclerView adapter that lists price quotes as gift-card rows, each titled with the quote's
 * unit price between two resource strings. A click makes the clicked quote the only available one:
 * it clears the flag on every quote, sets it on the clicked one and redraws the list. In
 * single-select mode the click is also reported to OnGiftCardSelectedListener, and bound rows show
 * a selection icon for the quote whose flag is set.
 */
package ir.sollavik.customer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.model.response.PriceQuote;

import java.util.ArrayList;

public class GiftCardAdapter extends RecyclerView.Adapter {


    /**
     * Holds the caller's list. Clicks change the available flag on its PriceQuote objects, so the
     * caller sees the selection there too.
     */
    private ArrayList<PriceQuote> giftCards;
    private OnGiftCardSelectedListener listener;
    private Context context;
    /**
     * Without singleSelect, clicks still rewrite the flags, but no listener call is made and the
     * icon visibility is left as the layout gives it.
     */
    private boolean singleSelect;
    public GiftCardAdapter(Context context, ArrayList<PriceQuote> giftCards, OnGiftCardSelectedListener listener, boolean singleSelect) {
        this.giftCards = giftCards;
        this.listener = listener;
        this.context = context;
        this.singleSelect = singleSelect;
    }

    @Override
    public int getItemCount() {
        return giftCards.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGiftCardHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGiftCard((GiftCardViewHolder) holder, position);
    }

    public void bindGiftCard(final GiftCardViewHolder holder, int position) {
        // The title is iCoponTextView, a space, getEachPrice(), a space and
        // giftCodePriceUnitTextView: a price of 5000 gives "<coupon text> 5000 <unit text>". The
        // position argument is not used.
        holder.titleView.setText(context.getResources().getString(R.string.iCoponTextView) + " " + giftCards.get(holder.getAdapterPosition()).getEachPrice() + " " + context.getResources().getString(R.string.giftCodePriceUnitTextView));
        holder.itemsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called before the flags change.
                if (listener != null && singleSelect)
                    listener.onGiftCardSelected(giftCards.get(holder.getAdapterPosition()));
                // Clearing every flag first keeps at most one quote flagged. After a click on the
                // third row, only that quote's isAvailable() is true.
                for (PriceQuote priceQuote : giftCards) {
                    priceQuote.setAvailable(false);
                }
                giftCards.get(holder.getAdapterPosition()).setAvailable(true);
                // A full refresh rebinds every row, which is how the selection icon moves from the
                // old row to the new one.
                GiftCardAdapter.this.notifyDataSetChanged();
            }
        });
        if (singleSelect) {
            if (giftCards.get(holder.getAdapterPosition()).isAvailable())
                holder.selectedIcon.setVisibility(View.VISIBLE);
            else
                holder.selectedIcon.setVisibility(View.INVISIBLE);
        }
    }

    public GiftCardViewHolder createGiftCardHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_gift_card_itmes, parent, false);
        return new GiftCardViewHolder(view);
    }

    /**
     * Inner class so its constructor can use the adapter's context to apply the font once per
     * holder.
     */
    public class GiftCardViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rootView, itemsView;
        ImageView selectedIcon;
        TextView titleView;

        public GiftCardViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView.findViewById(R.id.lytRoot);
            itemsView = (ViewGroup) itemView.findViewById(R.id.lytGiftCardItems);
            new FontApplier().applyFont(context, rootView, context.getResources().getString(R.string.fontIranSansName));
            selectedIcon = (ImageView) itemView.findViewById(R.id.imgGiftCardSelected);
            titleView = (TextView) itemView.findViewById(R.id.txtGiftCardTitle);
        }
    }

    public interface OnGiftCardSelectedListener {
        public void onGiftCardSelected(PriceQuote priceQuote);
    }
}

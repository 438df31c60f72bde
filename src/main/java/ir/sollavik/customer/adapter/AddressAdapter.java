/*
 * RecyclerView adapter that lists saved addresses, one row per AddressDetails, with the title and
 * address text passed through TextFormatter. It reports row clicks, and delete-icon clicks when
 * showDelete is set, to an OnAddressActionListener with the row's current position, the address id
 * and the item itself. The adapter keeps the caller's list reference, so changes to that list
 * appear only after the caller notifies the adapter.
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
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.model.AddressDetails;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter {


    /**
     * Holds the caller's list, not a copy. Positions reported to the listener index into it.
     */
    private ArrayList<AddressDetails> addresses;
    private OnAddressActionListener listener;
    private Context context;
    private TextFormatter numberFormatter;
    /**
     * Fixed for the adapter's lifetime. It decides whether rows get a visible, clickable delete
     * icon.
     */
    private boolean showDelete;
    public AddressAdapter(Context context, ArrayList<AddressDetails> addresses, OnAddressActionListener listener, boolean showDelete) {
        this.addresses = addresses;
        this.listener = listener;
        this.context = context;
        this.showDelete = showDelete;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same layout.
        return createAddressHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddress((AddressViewHolder) holder, position);
    }

    /**
     * The position argument is not used; both texts are read through holder.getAdapterPosition().
     * The "" + prefix turns a null title or address into the text "null" before formatting.
     */
    public void bindAddress(final AddressViewHolder holder, int position) {
        // A new formatter is made on every bind and stored in the field.
        numberFormatter = new TextFormatter();
        holder.titleView.setText(numberFormatter.format("" + addresses.get(holder.getAdapterPosition()).getTitle()));
        holder.addressView.setText(numberFormatter.format("" + addresses.get(holder.getAdapterPosition()).getAddress()));
        holder.addressItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index and item are read again at click time via holder.getAdapterPosition(), rather than taken
                // from the bind-time position.
                if (listener != null)
                    listener.onAddressSelected(holder.getAdapterPosition(), addresses.get(holder.getAdapterPosition()).getId(), addresses.get(holder.getAdapterPosition()));
            }
        });

        // When showDelete is false, nothing is set here. The delete icon keeps the visibility the
        // row layout gives it and gets no click listener from this adapter.
        if (showDelete) {
            holder.deleteImage.setVisibility(View.VISIBLE);
            holder.deleteImage.setClickable(true);
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onAddressDeleted(holder.getAdapterPosition(), addresses.get(holder.getAdapterPosition()).getId(), addresses.get(holder.getAdapterPosition()));
                }
            });
        }
    }

    public AddressViewHolder createAddressHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row itself while the parent's layout
        // params still apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_address_itmes, parent, false);
        return new AddressViewHolder(view);
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {
        ViewGroup addressRoot, addressItem;
        ImageView deleteImage;
        TextView titleView, addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            addressRoot = (ViewGroup) itemView.findViewById(R.id.lytRoot);
            addressItem = (ViewGroup) itemView.findViewById(R.id.lytAddressItem);
            // The font is applied once, when the holder is created, not on every bind. This needs
            // the adapter's context, which is why the holder is an inner class.
            new FontApplier().applyFont(context, addressRoot, context.getResources().getString(R.string.fontIranSansName));
            deleteImage = (ImageView) itemView.findViewById(R.id.imgDelete);
            titleView = (TextView) itemView.findViewById(R.id.txtAddressTitle);
            addressView = (TextView) itemView.findViewById(R.id.txtAddress);
        }
    }

    /**
     * Both callbacks receive the adapter position at click time, the address id and the same
     * AddressDetails object that the list holds.
     */
    public interface OnAddressActionListener {
        public void onAddressSelected(int position, String id, AddressDetails addressDetails);

        public void onAddressDeleted(int position, String id, AddressDetails addressDetails);
    }
}

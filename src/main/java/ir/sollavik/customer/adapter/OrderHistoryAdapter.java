/*
 * Lists a customer's past orders in a RecyclerView from an OrdersResponse, one row per entry in
 * getData().getOrders(). bindOrderItem formats code, origin, destination, date and time with a
 * TextFormatter and shows missing addresses as empty text. A tap reports the row's current
 * position and the order id to the OnOrderClickListener. Each view holder applies the IranSans
 * font to its whole row when it is created.
 */
package ir.sollavik.customer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.FontApplier;
import ir.sollavik.customer.Utils.TextFormatter;
import ir.sollavik.customer.api.response.OrdersResponse;

public class OrderHistoryAdapter extends RecyclerView.Adapter {
    /**
     * The response, its data and its order list must all be non-null, because getItemCount and
     * every bind call chain through them without checks.
     */
    private OrdersResponse orderHistory;
    private OnOrderClickListener listener;
    private TextFormatter textFormatter;
    private Context context;

    public OrderHistoryAdapter(Context context, OrdersResponse items, OnOrderClickListener listener) {
        this.orderHistory = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        return createOrderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindOrderItem((OrderHistoryViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return orderHistory.getData().getOrders().size();
    }

    public void bindOrderItem(final OrderHistoryViewHolder holder, final int position) {
        // A new formatter is built on every bind and stored in the field, replacing the previous
        // one.
        textFormatter = new TextFormatter();
        holder.orderCodeText.setText(textFormatter.format(orderHistory.getData()
                .getOrders().get(position).getCode() + ""));
        // A null origin or destination clears the text, so a recycled row does not keep the
        // previous order's address.
        if (orderHistory.getData().getOrders().get(position).getOrigin() != null)
            holder.originText.setText(textFormatter.format(orderHistory.getData()
                    .getOrders().get(position).getOrigin() + ""));
        else
            holder.originText.setText("");

        if (orderHistory.getData().getOrders().get(position).getDestination() != null)
            holder.destinationText.setText(textFormatter.format(orderHistory.getData()
                    .getOrders().get(position).getDestination() + ""));
        else
            holder.destinationText.setText("");
        holder.dateText.setText(textFormatter.format(orderHistory.getData()
                .getOrders().get(position).getDate() + ""));
        holder.timeText.setText(textFormatter.format(orderHistory.getData()
                .getOrders().get(position).getTime() + ""));

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so the id matches the row as it
                // stands in the adapter at that moment, not at bind time.
                if(listener!=null)
                    listener.onOrderClick(holder.getAdapterPosition(),
                            orderHistory.getData().getOrders().get(holder.getAdapterPosition()).getId());
            }
        });
    }

    public OrderHistoryViewHolder createOrderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_order_history_items, parent, false);
        return new OrderHistoryViewHolder(view);
    }

    public class OrderHistoryViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rootLayout;
        TextView orderCodeText;
        TextView originText;
        TextView destinationText;
        TextView dateText;
        TextView timeText;

        public OrderHistoryViewHolder(View view) {
            super(view);
            rootLayout = (ViewGroup) view.findViewById(R.id.lytRoot);
            orderCodeText = (TextView) view.findViewById(R.id.txtOrderCode);
            originText = (TextView) view.findViewById(R.id.txtOriginAddress);
            destinationText = (TextView) view.findViewById(R.id.txtDestinationAddress);
            dateText = (TextView) view.findViewById(R.id.txtOrderDate);
            timeText = (TextView) view.findViewById(R.id.txtOrderTime);
            // This inner class uses the adapter's context to apply the font once per created
            // holder, rather than on every bind.
            new FontApplier().applyFont(context, rootLayout,
                    context.getResources().getString(R.string.fontIranSansName));
        }
    }

    public interface OnOrderClickListener {
        /**
         * position is the adapter position when the row is tapped; id is that order's getId().
         */
        public void onOrderClick(int position, String id);
    }
}

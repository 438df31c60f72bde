/*
 * Shows an order's status log as a vertical timeline in a RecyclerView, one row per OrderStatus in
 * the list it holds. bindLogItem gives the first entry a green border and icon and every later
 * entry orange. It hides the connecting dots above the first row and below the last, then fills in
 * time and status text in the IranSans font. After each row is laid out, its height is passed to
 * the OnHeightListener.
 */
package ir.sollavik.customer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.model.OrderStatus;

import java.util.ArrayList;

public class DeliveryLogAdapter extends RecyclerView.Adapter {

    /**
     * Must not be null, because getItemCount reads its size directly.
     */
    private ArrayList<OrderStatus> items;
    private OnHeightListener heightListener;
    private Context context;

    public DeliveryLogAdapter(Context context, ArrayList<OrderStatus> items, OnHeightListener onHeightListener) {
        this.items = items;
        this.heightListener = onHeightListener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        return createLogViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindLogItem((LogViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Dots for a list of three entries: row 0 hides the top dots and shows the bottom, row 1 shows
     * both, and row 2 shows the top and hides the bottom. A single entry takes the i == 0 branch,
     * so its bottom dots stay visible.
     */
    public void bindLogItem(final LogViewHolder holder, final int i) {
        if (i == 0) {
            holder.topDots.setVisibility(View.INVISIBLE);
            holder.bottomDots.setVisibility(View.VISIBLE);
            holder.descriptionText.setBackgroundResource(R.drawable.field_green_border_radius);
            holder.deliveryIcon.setImageResource(R.drawable.ic_delivery_log_green);
        } else {
            holder.topDots.setVisibility(View.VISIBLE);
            holder.descriptionText.setBackgroundResource(R.drawable.field_orang_border_radius);
            holder.deliveryIcon.setImageResource(R.drawable.ic_delivery_log_orange);
            if (i == items.size() - 1)
                holder.bottomDots.setVisibility(View.INVISIBLE);
            else
                holder.bottomDots.setVisibility(View.VISIBLE);
        }
        // Report the item's height once it has been laid out
        holder.itemLayout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int measuredHeight = holder.itemLayout.getHeight();
                        if (heightListener != null)
                            heightListener.onHeightMeasured(measuredHeight);
                        // The listener removes itself after its first call, so each bind gives one
                        // height report; a recycled row reports again when it is bound again.
                        holder.itemLayout.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                    }
                });

        // Concatenating with "" turns the value into a String; a null value is shown as the text
        // "null".
        holder.timeText.setText(items.get(i).getHmTime() + "");
        holder.descriptionText.setText(items.get(i).getStatusText() + "");
        // The typeface is loaded from the app's assets on every bind, using the file name stored
        // in a string resource.
        holder.timeText.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontIranSansWithPostFixName)));
        holder.descriptionText.setTypeface(Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.fontIranSansWithPostFixName)));
    }

    /**
     * Only swaps the backing list. Nothing here notifies the RecyclerView, so the rows change only
     * after a separate notify call.
     */
    public void setItems(ArrayList<OrderStatus> items) {
        this.items = items;
    }

    public LogViewHolder createLogViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_log_items, parent, false);
        return new LogViewHolder(view);
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        ViewGroup itemLayout;
        TextView timeText;
        TextView descriptionText;
        ImageView bottomDots;
        ImageView topDots;
        ImageView deliveryIcon;

        public LogViewHolder(View view) {
            super(view);
            // Views come from R.layout.recycler_log_items; lytItemSize is the container whose
            // height is reported.
            itemLayout = (ViewGroup) view.findViewById(R.id.lytItemSize);
            timeText = (TextView) view.findViewById(R.id.txtLogTime);
            descriptionText = (TextView) view.findViewById(R.id.txtLogDescription);
            bottomDots = (ImageView) view.findViewById(R.id.imgBottomDots);
            topDots=(ImageView)view.findViewById(R.id.imgTopDots);
            deliveryIcon=(ImageView)view.findViewById(R.id.imgLogDeliveryIcon);
        }
    }

    /**
     * Called once for each bound row with its laid-out height in pixels.
     */
    public interface OnHeightListener {
        public void onHeightMeasured(int height);
    }
}

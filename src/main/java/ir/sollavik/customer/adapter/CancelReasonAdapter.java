/*
 * RecyclerView adapter for a multi-select list of cancel reasons, each shown as a CheckedTextView.
 * The selected array runs parallel to the reasons list: slot i holds reason i's id, parsed as an
 * int, while that reason is checked, and 0 otherwise. Each click toggles its row, updates that
 * slot and reports the whole selection to OnReasonSelectedListener as a comma-separated id string.
 */
package ir.sollavik.customer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.model.response.CancelReason;

import java.util.ArrayList;

public class CancelReasonAdapter extends RecyclerView.Adapter {

    private final String tag = this.getClass().getSimpleName();
    private ArrayList<CancelReason> reasons;
    private OnReasonSelectedListener listener;
    /**
     * Sized once in the constructor from reasons.size(). The list must not grow afterwards, or
     * later positions fall outside the array.
     */
    int[] selected;
    private Context context;

    public CancelReasonAdapter(Context context, ArrayList<CancelReason> reasons, OnReasonSelectedListener listener) {
        this.context = context;
        this.reasons = reasons;
        this.listener = listener;
        this.selected = new int[reasons.size()];
    }

    /**
     * Ids are joined in list order, not click order. Slots {0, 3, 7} give "3,7", and no selection
     * gives "". A reason whose id parses to 0 never appears, since 0 marks an empty slot.
     */
    private void notifySelection() {
        String selectedString = "";
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] != 0) {
                if (selectedString.equals("")) selectedString += selected[i];
                else selectedString += "," + selected[i];
            }
        }
        if (listener != null)
            listener.onSelectionChanged(selectedString);
    }

    @Override
    public int getItemCount() {
        return reasons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReasonHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReason((ReasonViewHolder) holder, position);
    }

    public void bindReason(final ReasonViewHolder holder, int position) {
        G.log(tag, "Item : " + position);
        holder.reasonView.setText("" + reasons.get(position).getTitle());
        // The reason's id is also stored as the view's tag.
        holder.reasonView.setTag(reasons.get(position).getId());
        // A reused row shows this reason's selection, not the one it was last bound to.
        holder.reasonView.setChecked(selected[position] != 0);
        // The typeface is loaded from assets on every bind. The fontIranSansWithPostFixName
        // resource is used as the full asset path, with no extension appended.
        holder.reasonView.setTypeface(
                Typeface.createFromAsset(context.getAssets(),
                        context.getResources().getString(R.string.fontIranSansWithPostFixName)));
        holder.reasonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.log(tag, "checkBoxCLicked");
                // The toggle follows the view's own checked state, which the bind above keeps in
                // step with the selected array.
                if (holder.reasonView.isChecked()) {
                    holder.reasonView.setChecked(false);
                    selected[holder.getAdapterPosition()] = 0;
                } else {
                    holder.reasonView.setChecked(true);
                    // Integer.parseInt throws NumberFormatException if the reason's id is not a
                    // decimal integer.
                    selected[holder.getAdapterPosition()] = Integer.parseInt(reasons.get(holder.getAdapterPosition()).getId());
                }
                notifySelection();
            }
        });
    }

    public ReasonViewHolder createReasonHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_cancel_reason_items, parent, false);
        return new ReasonViewHolder(view);
    }

    public class ReasonViewHolder extends RecyclerView.ViewHolder {
        CheckedTextView reasonView;

        public ReasonViewHolder(View itemView) {
            super(itemView);
            reasonView = (CheckedTextView) itemView.findViewById(R.id.chkCancelReason);
        }
    }

    /**
     * Called after every toggle with the full current selection, not only the change.
     */
    public interface OnReasonSelectedListener {
        public void onSelectionChanged(String selection);
    }
}

/*
 * Shows address suggestions from the Google Places autocomplete API in a RecyclerView and reports
 * the row the user picks. A text widget uses getFilter: performFiltering runs the blocking lookup
 * in fetchPredictions on the Filter's worker thread. publishResults then replaces the predictions
 * list on the main thread and refreshes the view. getItemCount, onCreateViewHolder and
 * onBindViewHolder all read that list. A row click passes the whole list and the row index to the
 * OnPredictionSelectedListener, and that listener must be the Context given to the constructor.
 */
package ir.sollavik.customer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import ir.sollavik.customer.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class AddressAutocompleteAdapter
        extends RecyclerView.Adapter
        implements Filterable {
    /**
     * One shared span is passed to getFullText, so the parts of each suggestion that match the
     * typed text come back in bold.
     */
    private static final CharacterStyle boldStyle =
            new StyleSpan(Typeface.BOLD);
    /**
     * This is null until the first result is published, and again after a lookup fails or the
     * client is not connected; getItemCount treats null as zero rows.
     */
    private ArrayList<Prediction> predictions;
    private Context context;
    private int layoutResId;
    private GoogleApiClient apiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter filter;
    private OnPredictionSelectedListener listener;

    /**
     * The bounds bias every lookup.
     */
    public AddressAutocompleteAdapter(Context context,
                                      int autocompleteTextViewLayoutResId,
                                      GoogleApiClient apiClient,
                                      LatLngBounds bounds,
                                      AutocompleteFilter filter) {
        this.context = context;
        layoutResId = autocompleteTextViewLayoutResId;
        this.apiClient = apiClient;
        this.bounds = bounds;
        this.filter = filter;
        // The Context is also used as the selection listener. A Context that does not implement
        // OnPredictionSelectedListener throws ClassCastException here.
        listener = (OnPredictionSelectedListener) this.context;
    }

    /**
     * Waits up to 60 seconds on the calling thread, so it must run off the main thread, as
     * performFiltering does. It returns null when the client is not connected or the lookup status
     * is not a success. Otherwise it returns a list, possibly empty, with one Prediction per
     * buffer entry, in the buffer's order.
     */
    private ArrayList<Prediction> fetchPredictions(CharSequence constraint) {
        ArrayList<Prediction> resultList = null;

        if (apiClient.isConnected()) {
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(apiClient, constraint.toString(),
                                    bounds, filter);
            // await blocks for the answer instead of taking a callback, which lets
            // performFiltering return the finished list in one pass.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            // The buffer is released on the failure path as well as after copying, so it is not
            // left unreleased whatever the status.
            if (!status.isSuccess()) {
                autocompletePredictions.release();
                return null;
            }

            Iterator<AutocompletePrediction> iterator =
                    autocompletePredictions.iterator();
            resultList = new ArrayList<>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // The place id and the styled text are copied into a plain Prediction, because the
                // buffer's entries cannot be read once release is called below.
                resultList.add(new Prediction(prediction.getPlaceId(),
                        prediction
                                .getFullText(boldStyle)));
            }
            autocompletePredictions.release();
        }
        return resultList;
    }

    @Override
    public int getItemCount() {
        return predictions != null ? predictions.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        return createPredictionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindPrediction((PredictionViewHolder) holder, position);
    }

    /**
     * The row text keeps the bold spans from the lookup. The click passes the position captured at
     * bind time, while predictions is read from the field when the click happens.
     */
    public void bindPrediction(PredictionViewHolder holder, final int position) {
        holder.addressText.setText(predictions.get(position).text);
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressAutocompleteAdapter.this.listener
                        .onPredictionSelected(predictions, position);
            }
        });
    }

    public PredictionViewHolder createPredictionViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResId, parent, false);
        return new PredictionViewHolder(view);
    }

    /**
     * Empties the held list in place and does not refresh the view. The listener receives this
     * same list object, so a list it kept empties too. A null or already empty list is left
     * untouched.
     */
    public void clearPredictions() {
        if (predictions != null && predictions.size() > 0) {
            predictions.clear();
        }
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // values stays null and count stays 0 when constraint is null or the fetch returns
                // null, so publishResults then sets predictions to null.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    ArrayList<Prediction> found = fetchPredictions(constraint);

                    if (found != null) {
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // The list changes here, on the main thread, and the view refreshes on every
                // answer: no match or a failed lookup empties it.
                if (results != null) {
                    predictions = (ArrayList<Prediction>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
        return filter;
    }

    /**
     * Receives the adapter's current list and the index of the tapped row; the place id is at
     * predictions.get(position).placeId.
     */
    public interface OnPredictionSelectedListener {
        public void onPredictionSelected(ArrayList<Prediction> predictions, int position);
    }

    /**
     * One suggestion: the place id for later lookups, and the display text with bold spans;
     * toString returns the characters without the spans.
     */
    public class Prediction {
        public CharSequence placeId;
        public CharSequence text;

        Prediction(CharSequence placeId, CharSequence text) {
            this.placeId = placeId;
            this.text = text;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    /**
     * The inflated row layout must contain a LinearLayout with id predictedRow and a TextView with
     * id address, or these casts fail.
     */
    class PredictionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowLayout;
        TextView addressText;

        PredictionViewHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.predictedRow);
            addressText = (TextView) itemView.findViewById(R.id.address);
        }
    }
}

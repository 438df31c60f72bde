/*
 * Lets the user type an address, shows place predictions under the input and returns the picked
 * place's coordinates to the caller. onCreate builds a Places GoogleApiClient before setupViews,
 * because the autocomplete adapter is built with that client. onStart connects the client and
 * onStop disconnects it. Each text change asks the adapter to filter only while the client is
 * connected. When the adapter reports a selected prediction, the place is looked up by id, and its
 * latitude and longitude are sent back as "lat" and "lng" extras with RESULT_OK before the
 * activity finishes.
 */
package ir.sollavik.customer.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ir.sollavik.customer.R;
import ir.sollavik.customer.adapter.AddressAutocompleteAdapter;

import java.util.ArrayList;

public class ActSearch extends AppCompatActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AddressAutocompleteAdapter.OnPredictionSelectedListener {
    private static final LatLngBounds searchBounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
    EditText searchInput;
    ImageView clearButton;
    LinearLayoutManager layoutManager;
    GoogleApiClient apiClient;
    AddressAutocompleteAdapter placesAdapter;
    Context context;
    private RecyclerView resultsList;

    private void setupViews() {
        resultsList = findViewById(R.id.list_search);
        // Any touch on the results list hides the soft keyboard. Returning false leaves the event
        // unconsumed, so scrolling and item clicks still work.
        resultsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
        resultsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        resultsList.setLayoutManager(layoutManager);

        searchInput = findViewById(R.id.search_et);
        clearButton = findViewById(R.id.clear);
        clearButton.setOnClickListener(this);
        // This needs apiClient to exist already, which is why onCreate builds the client before
        // calling setupViews.
        placesAdapter = new AddressAutocompleteAdapter(this, R.layout.recycler_search_items, apiClient, searchBounds, new AutocompleteFilter.Builder().setCountry("IR").setTypeFilter(2).build());
        resultsList.setAdapter(placesAdapter);

        final TextWatcher textWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // count > 0 means characters were inserted, and the adapter is attached to the list
            // again. Filtering runs only for non-empty text while connected. Deleting everything
            // or typing while disconnected starts no filter, so the rows already shown stay until
            // the clear button empties them.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    if (placesAdapter != null) {
                        resultsList.setAdapter(placesAdapter);
                    }
                }
                if (!s.toString().equals("") && apiClient.isConnected()) {
                    placesAdapter.getFilter().filter(s.toString());
                } else if (!apiClient.isConnected()) {

                }

            }

            public void afterTextChanged(Editable s) {

            }
        };

        searchInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;
        // Auto-manage ties the client to this activity's lifecycle and reports failures to
        // onConnectionFailed here.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        setupViews();
    }

    @Override
    public void onPredictionSelected(ArrayList<AddressAutocompleteAdapter.Prediction> predictions, int position) {
        if (predictions != null) {
            try {
                String placeId = String.valueOf(predictions.get(position).placeId);
                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(apiClient, placeId);
                placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(PlaceBuffer places) {
                        // Only a buffer holding exactly one place returns coordinates. Any other
                        // count shows a toast and the activity stays open. The buffer is released
                        // in both cases.
                        if (places.getCount() == 1) {
                            Intent intentData = new Intent();
                            intentData.putExtra("lat", places.get(0).getLatLng().latitude);
                            intentData.putExtra("lng", places.get(0).getLatLng().longitude);
                            setResult(RESULT_OK, intentData);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_SHORT).show();
                        }
                        places.release();
                    }
                });
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onClick(View view) {
        // Setting empty text fires onTextChanged, which filters nothing for an empty string. The
        // old predictions therefore have to be cleared here and the list refreshed.
        if (view == clearButton) {
            searchInput.setText("");
            if (placesAdapter != null) {
                placesAdapter.clearPredictions();
                placesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Toast.makeText(getApplicationContext(), "onConnected", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(getApplicationContext(), "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onStart() {
        // Connecting here and disconnecting in onStop keeps the client connected only while the
        // activity is visible. Filtering checks isConnected for this reason.
        apiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        super.onStop();
    }
}

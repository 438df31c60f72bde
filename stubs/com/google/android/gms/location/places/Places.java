/* Stand-in for Google Play services' Places: place search over a small list of named places in
   Tehran, places.json next to this class on the class path (id, name, address, lat, lng). A search
   text matches the places whose name contains it; getPlaceById finds places by their ids. Both answer
   at once with a successful result. */
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new PlaceList();

    private Places() {
    }

    private static final class PlaceList implements GeoDataApi {
        private List<Entry> entries;

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
                GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
            List<AutocompletePrediction> found = new ArrayList<>();
            // Unlike the real service, this ignores the client, bounds and filter, searches names
            // only and is case-sensitive, and a blank query finds nothing.
            String text = query == null ? "" : query.trim();
            if (!text.isEmpty()) {
                for (Entry entry : entries()) {
                    int at = entry.name.indexOf(text);
                    if (at >= 0) found.add(new Match(entry, at, text.length()));
                }
            }
            return PendingResults.immediatePendingResult(new AutocompletePredictionBuffer(new Status(0), found));
        }

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            List<Place> found = new ArrayList<>();
            List<String> wanted = Arrays.asList(placeIds);
            // The client is ignored here, the status is always success, and places come in the
            // list's order.
            for (Entry entry : entries()) {
                if (wanted.contains(entry.id)) found.add(entry);
            }
            return PendingResults.immediatePendingResult(new PlaceBuffer(new Status(0), found));
        }

        private synchronized List<Entry> entries() {
            if (entries == null) {
                try (InputStream in = Places.class.getResourceAsStream("places.json")) {
                    if (in == null) throw new IllegalStateException("places.json is not on the class path");
                    entries = Arrays.asList(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Entry[].class));
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read places.json", e);
                }
            }
            return entries;
        }
    }

    private static final class Entry implements Place {
        String id;
        String name;
        String address;
        double lat;
        double lng;

        @Override
        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }

    private static final class Match implements AutocompletePrediction {
        private final Entry entry;
        private final int start;
        private final int length;

        Match(Entry entry, int start, int length) {
            this.entry = entry;
            this.start = start;
            this.length = length;
        }

        @Override
        public String getPlaceId() {
            return entry.id;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            SpannableString text = new SpannableString(entry.name + "، " + entry.address);
            if (matchStyle != null) {
                // Only the first occurrence in the name is styled, e.g. name "Park Tower" and
                // query "Tower" span 5 to 10; the real prediction can mark several ranges.
                text.setSpan(CharacterStyle.wrap(matchStyle), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return text;
        }
    }
}

/*
 * Maps a reply whose data object wraps a favorite_addresses array of AddressDetails, so callers go
 * through two getters to reach the list.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.AddressDetails;

public class FavoriteAddressesResponse extends BaseResponse {

    @SerializedName("data")
    private FavoriteAddressesData data;

    /**
     * Check this for null before calling getFavoriteAddresses.
     */
    public FavoriteAddressesData getData() {
        return data;
    }

    public class FavoriteAddressesData {

        @SerializedName("favorite_addresses")
        private ArrayList<AddressDetails> favoriteAddresses;

        public ArrayList<AddressDetails> getFavoriteAddresses() {
            return favoriteAddresses;
        }
    }
}

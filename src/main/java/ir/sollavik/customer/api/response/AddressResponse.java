/*
 * Maps a reply whose data object carries one full_address string, alongside the result and message
 * inherited from BaseResponse.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class AddressResponse extends BaseResponse {

    @SerializedName("data")
    private AddressData data;

    /**
     * Returns null when the reply has no data key.
     */
    public AddressData getData() {
        return data;
    }

    public class AddressData {

        @SerializedName("full_address")
        private String fullAddress;

        public String getFullAddress() {
            return fullAddress;
        }
    }
}

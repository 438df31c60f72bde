/*
 * Maps a reply whose data key is a bare array of PriceQuote entries, and the list is null when
 * data is absent.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.response.PriceQuote;

public class GiftCardListResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<PriceQuote> data;

    public ArrayList<PriceQuote> getData() {
        return data;
    }
}

/*
 * Declares gift card calls on gift_card_base_url: a GET for the card list, and a POST that sends a
 * code for verification and is answered with a price.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import retrofit2.Call;

import ir.sollavik.customer.api.response.GiftCardListResponse;
import ir.sollavik.customer.api.response.PriceResponse;
import ir.sollavik.customer.model.request.CodeRequest;

public interface GiftCardService {

	@GET(value = "list")
	Call<GiftCardListResponse> fetchGiftCards();

	@POST("verify")
	Call<PriceResponse> verify(@Body CodeRequest request);

}

/*
 * Declares gift calls on gift_base_url: a bodiless GET to doihaveagift, and a POST that sends a
 * destination as JSON to order.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import retrofit2.Call;

import ir.sollavik.customer.api.response.BaseResponse;
import ir.sollavik.customer.api.response.GiftResponse;
import ir.sollavik.customer.model.request.DestinationRequest;

public interface GiftService {

	@GET(value = "doihaveagift")
	Call<GiftResponse> checkGift();

	@POST("order")
	Call<BaseResponse> submitGiftOrder(@Body DestinationRequest request);

}

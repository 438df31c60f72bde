/*
 * Declares delivery calls on delivery_base_url: nearby deliveries come from a GET to a URL the
 * caller builds, and a rating is posted as JSON to add_order_rate.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import ir.sollavik.customer.api.response.OrderRateResponse;
import ir.sollavik.customer.api.response.NearbyDeliveriesResponse;
import ir.sollavik.customer.model.request.RatingRequest;

public interface DeliveryService {

	@GET
	Call<NearbyDeliveriesResponse> fetchNearbyDeliveries(@Url String url);

	@POST("add_order_rate")
	Call<OrderRateResponse> addOrderRate(@Body RatingRequest request);

}

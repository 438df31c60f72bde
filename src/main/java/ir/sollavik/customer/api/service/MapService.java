/*
 * Declares map calls on map_base_url: destination and origin info come from GETs to URLs the
 * caller builds, and calculate_price takes a delivery request as a JSON body.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import ir.sollavik.customer.api.response.AddressResponse;
import ir.sollavik.customer.api.response.CostResponse;
import ir.sollavik.customer.api.response.OriginDeliveriesResponse;
import ir.sollavik.customer.model.request.DeliveryRequest;

public interface MapService{

	@GET
	Call<AddressResponse> fetchDestinationInfo(@Url String url);

	@GET
	Call<OriginDeliveriesResponse> fetchOriginInfo(@Url String url);

	@POST("calculate_price")
	Call<CostResponse> calculatePrice(@Body DeliveryRequest request);

}

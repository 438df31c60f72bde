/*
 * Declares the address endpoints, resolved against address_base_url: a GET to a caller-built URL
 * for the saved list, and POSTs that send an address or an id as a JSON body.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import ir.sollavik.customer.api.response.FavoriteAddressesResponse;
import ir.sollavik.customer.api.response.DeleteAddressResponse;
import ir.sollavik.customer.model.response.StatusResponse;
import ir.sollavik.customer.model.request.AddressRequest;
import ir.sollavik.customer.model.request.IdRequest;

public interface AddressService{

	@GET
	Call<FavoriteAddressesResponse> getAddressList(@Url String url);

	@POST("add")
	Call<StatusResponse> addAddress(@Body AddressRequest request);

	@POST("delete")
	Call<DeleteAddressResponse> deleteAddress(@Body IdRequest request);

}

/*
 * Declares one call on transaction_base_url that posts a transaction request as JSON to prepare
 * and reads back a token.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.POST;

import retrofit2.Call;

import ir.sollavik.customer.api.response.TokenResponse;
import ir.sollavik.customer.model.request.TransactionRequest;

public interface PaymentService {

	@POST("prepare")
	Call<TokenResponse> prepareTransaction(@Body TransactionRequest request);

}

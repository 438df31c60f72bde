/*
 * Declares message calls on important_messages_url: a GET for the list, and a POST to ack that
 * carries a message request as JSON.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

import retrofit2.Call;

import ir.sollavik.customer.model.request.MessageRequest;
import ir.sollavik.customer.api.response.MessagesResponse;
import ir.sollavik.customer.api.response.ResultResponse;

public interface MessageService {

	@GET(value = "list")
	Call<MessagesResponse> fetchMessages();

	@POST("ack")
	Call<ResultResponse> acknowledgeMessage(@Body MessageRequest request);

}

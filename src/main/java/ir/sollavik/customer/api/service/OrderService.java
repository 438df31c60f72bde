/*
 * Declares order calls on orders_base_url. The four GETs, reorder, setCancelReason and cancelOrder
 * take their full or relative URL from the caller, while createOrder and validateChecksum post
 * JSON bodies to fixed paths.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import ir.sollavik.customer.api.response.delivery.DeliveryDetailsResponse;
import ir.sollavik.customer.api.response.delivery.CancelReasonResponse;
import ir.sollavik.customer.api.response.ReorderResponse;
import ir.sollavik.customer.api.response.ChecksumResponse;
import ir.sollavik.customer.api.response.DeliveriesCountResponse;
import ir.sollavik.customer.api.response.DeliveryIdResponse;
import ir.sollavik.customer.api.response.LocationResponse;
import ir.sollavik.customer.api.response.CancelOrderResponse;
import ir.sollavik.customer.api.response.OrdersResponse;
import ir.sollavik.customer.model.request.CancelRequest;
import ir.sollavik.customer.model.request.ChecksumRequest;
import ir.sollavik.customer.model.request.order.OrderRequest;

public interface OrderService {

  @GET
  Call<LocationResponse> fetchCurrentDeliveryInfo(@Url String url);

  @GET
  Call<OrdersResponse> fetchOrders(@Url String url);

  @GET
  Call<DeliveryDetailsResponse> fetchOrderDetails(@Url String url);

  @GET
  Call<DeliveriesCountResponse> fetchOrderDeliveries(@Url String url);

  @POST("new")
  Call<DeliveryIdResponse> createOrder(@Body OrderRequest request);

  /**
   * Carries no parameter besides the URL, so anything the server needs must be encoded in it.
   */
  @POST
  Call<ReorderResponse> reorder(@Url String url);

  @POST("is_checksum_valid")
  Call<ChecksumResponse> validateChecksum(@Body ChecksumRequest request);

  /**
   * The URL picks the target while the CancelRequest is sent as the JSON body; Retrofit resolves a
   * relative URL against the base URL and uses an absolute one as given.
   */
  @POST
  Call<CancelReasonResponse> setCancelReason(@Url String url, @Body CancelRequest request);

  /**
   * Like reorder, this sends an empty body to a URL supplied by the caller.
   */
  @POST
  Call<CancelOrderResponse> cancelOrder(@Url String url);

}

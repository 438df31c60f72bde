/*
 * Declares account calls on users_base_url. fetchUser alone takes its URL from the caller; the
 * rest use fixed relative paths, and every POST except logout sends a request object serialized to
 * JSON by the factory's Gson. Login, verification, registration, token and referral checks each
 * get a distinct response type.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import retrofit2.Call;

import ir.sollavik.customer.model.request.FcmTokenRequest;
import ir.sollavik.customer.model.request.MobileRequest;
import ir.sollavik.customer.model.request.ProfileRequest;
import ir.sollavik.customer.model.request.PushTokenRequest;
import ir.sollavik.customer.model.request.ReferralRequest;
import ir.sollavik.customer.model.request.VerificationRequest;
import ir.sollavik.customer.model.request.VerifyCodeRequest;
import ir.sollavik.customer.api.response.LoginCheckResponse;
import ir.sollavik.customer.api.response.ConfirmResponse;
import ir.sollavik.customer.api.response.DeliveryListResponse;
import ir.sollavik.customer.api.response.FcmTokenResponse;
import ir.sollavik.customer.api.response.IdResponse;
import ir.sollavik.customer.api.response.RateResponse;
import ir.sollavik.customer.api.response.LoginVerifyResponse;
import ir.sollavik.customer.api.response.LoginResponse;
import ir.sollavik.customer.api.response.LogoutResponse;
import ir.sollavik.customer.api.response.UserPropertiesResponse;

public interface UserService{

	@GET
	Call<UserPropertiesResponse> fetchUser(@Url String url);

	@GET(value = "unrated_orders")
	Call<DeliveryListResponse> fetchUnratedOrders();

	@POST("login")
	Call<LoginResponse> login(@Body MobileRequest request);

	@POST("login_verify")
	Call<LoginVerifyResponse> loginVerify(@Body VerifyCodeRequest request);

	/**
	 * Has no body parameter, so Retrofit sends an empty body and the request carries only the URL,
	 * headers and any cookies from the factory's jar.
	 */
	@POST("logout")
	Call<LogoutResponse> logout();

	/**
	 * Posts to register/temp, a path with two segments resolved beneath the base URL.
	 */
	@POST("register/temp")
	Call<IdResponse> registerTemp(@Body ProfileRequest request);

	@POST("register")
	Call<ConfirmResponse> register(@Body VerificationRequest request);

	@POST("check_login")
	Call<LoginCheckResponse> checkLogin(@Body FcmTokenRequest request);

	@POST("set_fcm_token")
	Call<FcmTokenResponse> setFcmToken(@Body PushTokenRequest request);

	@POST("check_code_exists")
	Call<RateResponse> checkCodeExists(@Body ReferralRequest request);

}

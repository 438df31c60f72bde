/*
 * Declares option reads on options_base_url; each GET path names the options it fetches, and the
 * first joins four names with commas.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.GET;

import retrofit2.Call;

import ir.sollavik.customer.api.response.OptionsResponse;
import ir.sollavik.customer.api.response.ReasonsResponse;

public interface OptionsService{

	@GET(value = "support_tel,user_share_text,user_share_text_with_link,is_referrer_code_enable")
	Call<OptionsResponse> fetchSupportOptions();

	@GET(value = "cancel_reasons")
	Call<ReasonsResponse> fetchCancelReasons();

}

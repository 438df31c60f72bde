/*
 * Declares one bodiless GET to android_user on version_control_base_url, parsed into a
 * VersionResponse.
 */
package ir.sollavik.customer.api.service;

import retrofit2.http.GET;

import retrofit2.Call;

import ir.sollavik.customer.api.response.VersionResponse;

public interface VersionControlService {

	@GET(value = "android_user")
	Call<VersionResponse> fetchVersion();

}

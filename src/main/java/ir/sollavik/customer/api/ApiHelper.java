package ir.sollavik.customer.api;

import android.content.Context;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

import ir.sollavik.customer.model.remote.StatusResponse;

import java.lang.annotation.Annotation;

public class ApiHelper {

    /**
     * Builds a Retrofit for url through ApiFactory, which brings the persisted cookies and lenient
     * Gson. The returned StatusResponse is newly created.
     */
    public static StatusResponse createClient(Response<?> response, Context ctx, String url) {
        Retrofit retrofit = new ApiFactory(ctx).buildRetrofit(url);

        Converter<ResponseBody, StatusResponse> errorConverter = retrofit.responseBodyConverter(StatusResponse.class, new Annotation[0]);
        StatusResponse error = new StatusResponse();

        return error;
    }
}

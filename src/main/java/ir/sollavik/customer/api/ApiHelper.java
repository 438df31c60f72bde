package ir.sollavik.customer.api;

import android.content.Context;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.model.response.StatusResponse;

import java.lang.annotation.Annotation;

public class ApiHelper {

    /**
     * Builds a Retrofit for url through ApiFactory, which brings the persisted cookies and lenient
     * Gson. Returns the parsed error body, or an empty StatusResponse when there is none.
     */
    public static StatusResponse parseError(Response<?> response, Context ctx, String url) {
        Retrofit retrofit = new ApiFactory(ctx).buildRetrofit(url);

        Converter<ResponseBody, StatusResponse> errorConverter = retrofit.responseBodyConverter(StatusResponse.class, new Annotation[0]);
        try {
            StatusResponse error = errorConverter.convert(response.errorBody());
            if (error != null) {
                return error;
            }
        } catch (Exception e) {
            G.log("ApiHelper", "unreadable error body");
        }
        return new StatusResponse();
    }
}

package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class ReasonsResponse extends BaseResponse {
    @SerializedName("data")
    private AreaItem data;

    public AreaItem getData() {
        return data;
    }
}

/*
 * Maps a reply whose data object carries one token string, which is null when either data or the
 * token key is missing.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class TokenResponse extends BaseResponse {

    @SerializedName("data")
    private TokenData data;

    public TokenData getData() {
        return data;
    }

    public class TokenData {

        @SerializedName("token")
        private String token;

        public String getToken() {
            return token;
        }
    }
}

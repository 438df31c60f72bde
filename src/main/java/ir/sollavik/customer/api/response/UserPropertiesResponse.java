/*
 * Gson model of the user's profile. Its data object holds credit, name, phone, image URL and
 * referral code, each a string that stays null when its key is missing.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class UserPropertiesResponse extends BaseResponse {
    @SerializedName("data")
    private UserProperties data;

    public UserProperties getData() {
        return data;
    }

    public class UserProperties {
        /**
         * Credit is read from the key charge and kept as text.
         */
        @SerializedName("charge")
        private String credit;

        /**
         * fullname maps to name.
         */
        @SerializedName("fullname")
        private String name;

        /**
         * mobile maps to phone.
         */
        @SerializedName("mobile")
        private String phone;

        @SerializedName("image_url")
        private String imageUrl;

        /**
         * The referral code is read from the plain key code.
         */
        @SerializedName("code")
        private String referralCode;

        public String getCredit() {
            return credit;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getReferralCode() {
            return referralCode;
        }
    }
}

/*
 * Maps a reply whose data object gives a download URL, a current version and a force-update flag,
 * all held as strings.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

public class VersionResponse extends BaseResponse {

    @SerializedName("data")
    private VersionData data;

    public VersionData getData() {
        return data;
    }

    public class VersionData {

        @SerializedName("download_url")
        private String downloadUrl;

        @SerializedName("current_version")
        private String currentVersion;

        /**
         * Kept as text rather than as a boolean, so callers must compare the string value
         * themselves to decide.
         */
        @SerializedName("force_update")
        private String forceUpdate;

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public String getForceUpdate() {
            return forceUpdate;
        }
    }
}

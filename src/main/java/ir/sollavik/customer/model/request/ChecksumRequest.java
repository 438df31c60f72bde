/*
 * Request body with one "checksum" value, null until set, so Gson leaves the key out.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class ChecksumRequest {
    @SerializedName("checksum")
    private String checksum;

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}

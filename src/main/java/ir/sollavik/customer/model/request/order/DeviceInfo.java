/*
 * Device details nested under "extra" in an OrderRequest: a checksum, a device type fixed at "2"
 * with no setter, and a device name. Checksum and name start empty.
 */
package ir.sollavik.customer.model.request.order;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    @SerializedName("checksum")
    private String checksum = "";

    @SerializedName("device_type")
    private String deviceType = "2";

    @SerializedName("device_name")
    private String deviceName = "";

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}

/*
 * Top-level order body joining five parts under fixed keys: source (SenderAddress), destination
 * (OrderAddress), order (OrderOptions), package (PackageInfo) and extra (DeviceInfo). Each part is
 * null until its setter runs, and Gson leaves null members out, so a part that is never set is
 * missing from the JSON entirely.
 */
package ir.sollavik.customer.model.request.order;

import com.google.gson.annotations.SerializedName;

public class OrderRequest {
    @SerializedName("source")
    private SenderAddress source;

    @SerializedName("destination")
    private OrderAddress destination;

    @SerializedName("order")
    private OrderOptions order;

    /**
     * package is a Java reserved word, so the field is named packageInfo and mapped to "package".
     */
    @SerializedName("package")
    private PackageInfo packageInfo;

    @SerializedName("extra")
    private DeviceInfo extra;

    public SenderAddress getSource() {
        return source;
    }

    public void setDestination(OrderAddress destination) {
        this.destination = destination;
    }

    public void setExtra(DeviceInfo extra) {
        this.extra = extra;
    }

    public void setOrder(OrderOptions order) {
        this.order = order;
    }

    public void setSource(SenderAddress source) {
        this.source = source;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public OrderAddress getDestination() {
        return destination;
    }

    public OrderOptions getOrder() {
        return order;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public DeviceInfo getExtra() {
        return extra;
    }
}

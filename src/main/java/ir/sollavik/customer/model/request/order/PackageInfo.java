/*
 * Package details nested under "package" in an order: price defaulting to "0", size, type and
 * breakable flag each defaulting to "2", plus an empty description and image. Image has no
 * accessor, so it is sent empty unless Gson filled it.
 */
package ir.sollavik.customer.model.request.order;

import com.google.gson.annotations.SerializedName;

public class PackageInfo {
    @SerializedName("price")
    private String price = "0";

    @SerializedName("size")
    private String size = "2";

    @SerializedName("type")
    private String type = "2";

    @SerializedName("description")
    private String description = "";

    @SerializedName("image")
    private String image = "";

    @SerializedName("is_breakable")
    private String isBreakable = "2";

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * getBreakable and setBreakable read and write isBreakable, which is serialized as
     * is_breakable.
     */
    public String getBreakable() {
        return isBreakable;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBreakable(String breakable) {
        isBreakable = breakable;
    }
}

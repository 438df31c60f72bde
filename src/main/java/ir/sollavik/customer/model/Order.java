/*
 * Gson model of one order in the history lists. It holds ids, the order code, both addresses and
 * the date and time, each a string that stays null when its key is absent.
 */
package ir.sollavik.customer.model;

import com.google.gson.annotations.SerializedName;

/**
 * An order in the history lists. deliveryId is null or "0" while no courier has it.
 */
public class Order {
    @SerializedName("id")
    private String id;

    /**
     * The key deliveries_id maps to the singular deliveryId.
     */
    @SerializedName("deliveries_id")
    private String deliveryId;

    @SerializedName("code")
    private String code;

    /**
     * source_address and destination_address are exposed as origin and destination.
     */
    @SerializedName("source_address")
    private String origin;

    @SerializedName("destination_address")
    private String destination;

    /**
     * Date and time arrive as separate strings and are not parsed here.
     */
    @SerializedName("date")
    private String date;

    @SerializedName("time")
    private String time;

    public String getId() {
        return id;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public String getCode() {
        return code;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}

/*
 * Serves as the details object of DeliveryDetailsResponse and, unlike the reply classes, does not
 * extend BaseResponse. Gson fills each field from the JSON key named in its annotation. Every
 * field is a String, including the coordinates, flags, prices and the rate. A missing key leaves
 * its field null, and each getter returns the stored value unchanged, with no parsing or defaults.
 */
package ir.sollavik.customer.api.response.delivery;

import com.google.gson.annotations.SerializedName;

public class DeliveryDetails {

    @SerializedName("comment")
    private String comment;

    @SerializedName("code")
    private String code;

    /**
     * The fullname key is separate from deliveries_fullname below, and the two are read
     * independently.
     */
    @SerializedName("fullname")
    private String fullname;

    /**
     * The deliveries_ fields form one group: a name, an image URL, a mobile number and a lat/lng
     * pair, all as strings.
     */
    @SerializedName("deliveries_fullname")
    private String deliveriesFullname;

    @SerializedName("deliveries_image_url")
    private String deliveriesImageUrl;

    @SerializedName("deliveries_mobile")
    private String deliveriesMobile;

    /**
     * Coordinates are strings, so convert lat and lng together before any numeric use, and expect
     * null if either key is absent.
     */
    @SerializedName("deliveries_lat")
    private String deliveriesLat;

    @SerializedName("deliveries_lng")
    private String deliveriesLng;

    @SerializedName("signature_image_url")
    private String signatureImageUrl;

    /**
     * The source_address group mirrors the destination_address group below field for field:
     * address, lat, lng, mobile, department, number and name.
     */
    @SerializedName("source_address")
    private String sourceAddress;

    @SerializedName("source_address_lat")
    private String sourceAddressLat;

    @SerializedName("source_address_lng")
    private String sourceAddressLng;

    @SerializedName("source_address_mobile")
    private String sourceAddressMobile;

    @SerializedName("source_address_department")
    private String sourceAddressDepartment;

    @SerializedName("source_address_number")
    private String sourceAddressNumber;

    @SerializedName("source_address_name")
    private String sourceAddressName;

    /**
     * Uses the same seven keys as the source group, with the destination_ prefix instead.
     */
    @SerializedName("destination_address")
    private String destinationAddress;

    /**
     * Parse both coordinates before use, since a null in either one leaves the point incomplete.
     */
    @SerializedName("destination_address_lat")
    private String destinationAddressLat;

    @SerializedName("destination_address_lng")
    private String destinationAddressLng;

    @SerializedName("destination_address_mobile")
    private String destinationAddressMobile;

    @SerializedName("destination_address_department")
    private String destinationAddressDepartment;

    @SerializedName("destination_address_number")
    private String destinationAddressNumber;

    @SerializedName("destination_address_name")
    private String destinationAddressName;

    /**
     * The has_insurance and has_return flags are read as strings, so compare their text rather
     * than treating them as booleans.
     */
    @SerializedName("has_insurance")
    private String hasInsurance;

    @SerializedName("has_return")
    private String hasReturn;

    /**
     * The payment_type and who_payed values are plain strings here, and this class does not
     * interpret them.
     */
    @SerializedName("payment_type")
    private String paymentType;

    @SerializedName("who_payed")
    private String whoPayed;

    /**
     * The rate is text, so parse it before any numeric comparison.
     */
    @SerializedName("rate")
    private String rate;

    /**
     * Both amounts below arrive as strings and need parsing before any arithmetic.
     */
    @SerializedName("gift_card_price")
    private String giftCardPrice;

    @SerializedName("cost")
    private String cost;

    @SerializedName("show_time")
    private String showTime;

    /**
     * The getters are not in field order, and each one simply returns its own field.
     */
    public String getSourceAddressName() {
        return sourceAddressName;
    }

    public String getDestinationAddressMobile() {
        return destinationAddressMobile;
    }

    public String getDestinationAddressDepartment() {
        return destinationAddressDepartment;
    }

    public String getDestinationAddressNumber() {
        return destinationAddressNumber;
    }

    public String getDestinationAddressName() {
        return destinationAddressName;
    }

    public String getGiftCardPrice() {
        return giftCardPrice;
    }

    public String getRate() {
        return rate;
    }

    public String getSignatureImageUrl() {
        return signatureImageUrl;
    }

    public String getCost() {
        return cost;
    }

    public String getHasReturn() {
        return hasReturn;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getWhoPayed() {
        return whoPayed;
    }

    public String getFullname() {
        return fullname;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getHasInsurance() {
        return hasInsurance;
    }

    public String getComment() {
        return comment;
    }

    public String getCode() {
        return code;
    }

    public String getDeliveriesFullname() {
        return deliveriesFullname;
    }

    public String getDeliveriesImageUrl() {
        return deliveriesImageUrl;
    }

    public String getDeliveriesMobile() {
        return deliveriesMobile;
    }

    public String getDeliveriesLat() {
        return deliveriesLat;
    }

    public String getDeliveriesLng() {
        return deliveriesLng;
    }

    public String getSourceAddressLat() {
        return sourceAddressLat;
    }

    public String getSourceAddressLng() {
        return sourceAddressLng;
    }

    public String getDestinationAddressLat() {
        return destinationAddressLat;
    }

    public String getDestinationAddressLng() {
        return destinationAddressLng;
    }

    public String getShowTime() {
        return showTime;
    }

    public String getSourceAddressMobile() {
        return sourceAddressMobile;
    }

    public String getSourceAddressDepartment() {
        return sourceAddressDepartment;
    }

    public String getSourceAddressNumber() {
        return sourceAddressNumber;
    }
}

/*
 * Gson body for an address sent to the server: coordinates, text address, title, phone numbers,
 * unit details, comment, contact name and a type code. Every field starts as an empty string
 * except type, which starts as "2", so a field the caller never sets is serialized as empty rather
 * than left out. Only setters exist; the object is filled in and then handed to the serializer.
 */
package ir.sollavik.customer.model.request;

import com.google.gson.annotations.SerializedName;

public class AddressRequest {

    @SerializedName("lat")
    private String lat = "";

    @SerializedName("lng")
    private String lng = "";

    @SerializedName("address")
    private String address = "";

    @SerializedName("title")
    private String title = "";

    @SerializedName("tel")
    private String tel = "";

    @SerializedName("mobile")
    private String mobile = "";

    @SerializedName("department")
    private String department = "";

    @SerializedName("number")
    private String number = "";

    @SerializedName("comment")
    private String comment = "";

    @SerializedName("name")
    private String name = "";

    /**
     * Type code and the only field with a non-empty default, sent as "2" when setType is never
     * called.
     */
    @SerializedName("type")
    private String type = "2";

    /**
     * Passing null here makes Gson drop the key from the output, unlike the empty default.
     */
    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}

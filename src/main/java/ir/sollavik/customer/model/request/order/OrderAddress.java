/*
 * Destination address nested in OrderRequest under "destination": coordinates, text address, phone
 * numbers, unit details, comment, contact name and a type code. Every string defaults to empty
 * except type, which is "2". It uses the same JSON keys as AddressRequest minus title. Tel,
 * comment and type have no accessors, so tel and comment serialize empty and type serializes as
 * "2" unless Gson filled them from JSON.
 */
package ir.sollavik.customer.model.request.order;

import com.google.gson.annotations.SerializedName;

public class OrderAddress {
    @SerializedName("lat")
    private String lat = "";

    @SerializedName("lng")
    private String lng = "";

    @SerializedName("address")
    private String address = "";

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

    @SerializedName("type")
    private String type = "2";

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Holds one address in the JSON shape Gson reads and writes, with every field a string under its
 * serialized key. Fields start as empty strings, or "2" for type, and because Gson uses the
 * default constructor, those values remain when a key is absent. An explicit JSON null still
 * overwrites a field with null.
 */
package ir.sollavik.customer.model;

import com.google.gson.annotations.SerializedName;

public class AddressDetails {
	@SerializedName("id")
	private String id = "";

	/**
	 * The JSON key ends in an underscore while the field does not; this field has no getter or
	 * setter.
	 */
	@SerializedName("users_")
	private String users = "";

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
	 * Unlike the other fields, this one defaults to "2" rather than an empty string when the key
	 * is missing.
	 */
	@SerializedName("type")
	private String type = "2";

	public String getId() {
		return id;
	}

	public void setLat(String lat){
		this.lat = lat;
	}

	public String getLat(){
		return lat;
	}

	public void setLng(String lng){
		this.lng = lng;
	}

	public String getLng(){
		return lng;
	}

	public void setAddress(String address){
		this.address = address;
	}

	public String getAddress(){
		return address;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public String getTitle(){
		return title;
	}

	public void setMobile(String mobile){
		this.mobile = mobile;
	}

	public String getTel() {
		return tel;
	}

	public void setDepartment(String department){
		this.department = department;
	}

	public String getMobile(){
		return mobile;
	}

	public void setNumber(String number){
		this.number = number;
	}

	public String getDepartment(){
		return department;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getNumber(){
		return number;
	}

	public String getComment() {
		return comment;
	}

	public String getName(){
		return name;
	}

	public String getType() {
		return type;
	}

}

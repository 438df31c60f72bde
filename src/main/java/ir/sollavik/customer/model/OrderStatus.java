/*
 * Carries an order's status code, display text and two time strings as read by Gson. With no
 * initializers, any key missing from the JSON leaves its field null, so callers should check
 * getter results for null.
 */
package ir.sollavik.customer.model;

import com.google.gson.annotations.SerializedName;

public class OrderStatus{

	@SerializedName("status")
	private String status;

	@SerializedName("status_text")
	private String statusText;

	@SerializedName("show_time")
	private String showTime;

	@SerializedName("hm_time")
	private String hmTime;

	public String getStatus(){
		return status;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getStatusText(){
		return statusText;
	}

	public void setStatusText(String statusText){
		this.statusText = statusText;
	}

	public String getShowTime(){
		return showTime;
	}

	public String getHmTime(){
		return hmTime;
	}

	public void setShowTime(String showTime){
		this.showTime = showTime;
	}

	public void setHmTime(String hmTime){
		this.hmTime = hmTime;
	}
}

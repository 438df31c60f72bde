/*
 * Maps a reply whose data key is a bare array of MapLocation entries, and the list is null when
 * that key is absent.
 */
package ir.sollavik.customer.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import ir.sollavik.customer.model.map.MapLocation;

public class NearbyDeliveriesResponse extends BaseResponse {

    @SerializedName("data")
    private ArrayList<MapLocation> data;

    public ArrayList<MapLocation> getData() {
        return data;
    }
}

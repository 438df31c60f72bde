/* Stand-in for Google Play services' Status: a status code (0 = success). The stand-ins never
   answer with a resolution, so startResolutionForResult has nothing to start. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // no resolution: nothing to show
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

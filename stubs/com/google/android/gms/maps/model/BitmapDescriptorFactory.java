/* Stand-in for Google Play services' BitmapDescriptorFactory: makes marker icons; accepts a null
   bitmap (the app passes null when its drawable could not be drawn). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}

/* Stand-in for Google Play services' BitmapDescriptor: a marker icon. Nothing is drawn, so it keeps
   no pixels (and no Bitmap for Gson to reflect into when MarkerOptions sits in a response model). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}

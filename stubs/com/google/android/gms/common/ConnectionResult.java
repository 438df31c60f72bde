/* Stand-in for Google Play services' ConnectionResult: only the type the failure listeners take;
   the stand-in GoogleApiClient never fails, so none is ever made. */
package com.google.android.gms.common;

public final class ConnectionResult {
}

/* Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() accepts the
 * kits and starts nothing (no crash reporting in this build). */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}

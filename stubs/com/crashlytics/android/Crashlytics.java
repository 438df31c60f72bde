/* Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a Fabric kit
 * that does nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

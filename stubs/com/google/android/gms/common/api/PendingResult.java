/* Stand-in for Google Play services' PendingResult: the result of a call, read by blocking
   (await) or by a callback on the main thread. */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    public abstract R await(long time, TimeUnit unit);

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}

/* Stand-in for Google Play services' PendingResults: makes a PendingResult whose result is already
   known (the stand-ins answer at once). */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await(long time, TimeUnit unit) {
                return result;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                // like the real one, the callback runs on the main thread, never inside this call
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}

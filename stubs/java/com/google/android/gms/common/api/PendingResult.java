// Stand-in for Play services' PendingResult: hands its result to the callback.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
    void setResultCallback(ResultCallback<R> callback);
}

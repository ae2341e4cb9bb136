// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the
// answer of a call to a service.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R> {
    R await(long time, TimeUnit units);
}

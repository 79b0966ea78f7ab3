// Stands in for Google Play services' com.google.android.gms.common.api.Result, which no registry
// serves: anything a PendingResult yields carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

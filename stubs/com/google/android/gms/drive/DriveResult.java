// Part of the Drive stand-in (no registry serves Drive): what each of its results holds, a status
// and, on success, the thing asked for.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

abstract class DriveResult<T> implements Result {
    private final Status status;
    private final T value;

    DriveResult(Status status, T value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** What was asked for, or null on failure. */
    T get() {
        return value;
    }
}

// Stands in for Google Play services' com.google.android.gms.common.api.Status, which no registry
// serves: the status code of a call; zero or below is success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0);
    /** A Drive resource (folder or file) that does not exist or cannot be written. */
    public static final Status RESOURCE_NOT_AVAILABLE = new Status(1502);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

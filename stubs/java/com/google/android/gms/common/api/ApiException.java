/*
 * Stand-in for Google Play services (a sign-in service that cannot be had here): the failure of
 * an API call, with its status code.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed or cancelled");
    }
}

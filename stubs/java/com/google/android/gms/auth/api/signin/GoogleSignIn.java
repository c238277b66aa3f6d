/*
 * Stand-in for Google sign-in (a sign-in service that cannot be had here). The sign-in screen
 * answers with an intent whose extra EXTRA_ACCOUNT_ID names the account; no extra means the
 * sign-in was cancelled. The account that last signed in this way is kept for this process.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    /** The status code the sign-in API gives for a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in memory here, so null after a restart; the library returns the account it
        // stored on the device.
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        lastSignedIn = new GoogleSignInAccount(id);
        return new Task<>(lastSignedIn, null);
    }
}

/*
 * Stand-in for the Facebook login SDK (a sign-in service that cannot be had here). It hands the
 * login screen's result to the callback that LoginManager registered: OK with the extras
 * LoginManager.EXTRA_USER_ID and EXTRA_TOKEN is a success, OK without them an error, and any other
 * result a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return true;
        }
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
        if (userId == null || token == null) {
            callback.onError(new FacebookException("login result has no user or token"));
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
        }
        return true;
    }
}

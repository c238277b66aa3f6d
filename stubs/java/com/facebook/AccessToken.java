/*
 * Stand-in for the Facebook login SDK (a sign-in service that cannot be had here): the token that
 * a login gives, with its user id.
 */
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}

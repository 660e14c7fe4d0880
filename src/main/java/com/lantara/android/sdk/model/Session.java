/*
 * Gson-mapped login session: an access token and a refresh token, each with its own expiry Date,
 * and the User they belong to.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Session {

    @Expose
    private String token;
    /**
     * The Gson instance that parses this must understand the server's date format.
     */
    @Expose
    private Date expires;
    @Expose
    private String refreshToken;
    @Expose
    private Date refreshTokenExpires;
    @Expose
    private User user;

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getRefreshTokenExpires() {
        return refreshTokenExpires;
    }

    public User getUser() {
        return user;
    }
}

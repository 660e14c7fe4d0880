/*
 * Holds the parsed driver session and its chat; both fields are read-only after parsing.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class AcceptedDriver {

    @Expose
    private DriveSession driver;
    @Expose
    private Chat chat;

    public DriveSession getDriver() {
        return driver;
    }

    public Chat getChat() {
        return chat;
    }
}

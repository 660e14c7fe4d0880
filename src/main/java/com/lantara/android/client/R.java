package com.lantara.android.client;

public final class R {
    private R() {}
}

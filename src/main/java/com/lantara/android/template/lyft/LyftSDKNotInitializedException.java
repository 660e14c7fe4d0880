package com.lantara.android.template.lyft;

/**
 * Thrown when the Lyft service is asked for before DRLyftSDK.initialize.
 */
public class LyftSDKNotInitializedException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public LyftSDKNotInitializedException(String message) {
        super(message);
    }
}

/*
 * Declares no fields or methods, so an instance holds no data at all.
 */
package com.lantara.android.sdk.model;

public class Zendrive {
}

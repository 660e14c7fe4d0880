/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric), which no registry serves: a library that
 * Fabric.with starts, such as Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}

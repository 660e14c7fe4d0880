/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base), which
 * no registry serves. The app only declares a field of this type and never sets it.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
}

/*
 * An empty class with no fields, so instances carry no state.
 */
package com.lantara.android.sdk.model.temp;

public class CompanyDriverPermissions {
}

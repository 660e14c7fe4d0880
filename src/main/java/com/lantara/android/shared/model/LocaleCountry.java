package com.lantara.android.shared.model;

import com.google.gson.annotations.SerializedName;

/**
 * A country of the raw dr_locale_index list, e.g. {"name": "United States", "dial_code": "+1",
 * "code": "US"}.
 */
public class LocaleCountry {

    private String name;
    @SerializedName("dial_code")
    private String dialCode;
    private String code;

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    /**
     * ISO 3166 country code, upper case.
     */
    public String getCode() {
        return code;
    }
}

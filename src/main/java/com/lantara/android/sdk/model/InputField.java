/*
 * Gson-mapped description of one form input the server asks for: its kind as a raw int, a title, a
 * default, a required flag, numeric bounds, choice values and an extra key name.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class InputField {

    /**
     * The numbers match the raw inputType int from the server; compare with getValue().
     */
    public enum InputType {
        Text(0),
        Stepper(1),
        Passengers(2),
        Checkbox(3),
        Picker(4),
        AirportCheckbox(5),
        CouponCode(6);

        private final int value;
        /**
         * Each constant passes its server number explicitly, so reordering the constants does not
         * change their values.
         */
        private InputType(int v) {
            value = v;
        }
        public int getValue() { return value; }
    }

    /**
     * A raw int, compared against InputType.getValue() rather than stored as the enum; a number
     * outside 0-6 matches no constant.
     */
    @Expose
    private int inputType;
    @Expose
    private String title;
    @Expose
    private String defaultValue;
    @Expose
    private boolean required;
    @Expose
    private int minValue;
    @Expose
    private int maxValue;       //...0 means no limit
    @Expose
    private List<String> values;
    @Expose
    private String extraKeyName;

    public int getInputType() {
        return inputType;
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public List<String> getValues() {
        return values;
    }

    public String getExtraKeyName() {
        return extraKeyName;
    }
}

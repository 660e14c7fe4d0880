/*
 * Gson-mapped vehicle with a label, a type string, taxi, luxury and wav flags, colour, plate,
 * make, model, year and seat count. Type lists the known type strings, but the type field stays a
 * plain String, so compare getType() with Type.getValue().
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Vehicle {

    public enum Type {
        //...These values need to match the server
        Sedan("sedan"),
        SUV("suv"),
        StretchLimo("stretch_limo"),
        Sprinter("sprinter");

        /**
         * The lowercase snake_case string used by the server; for example StretchLimo maps to
         * "stretch_limo", whereas name() gives the Java name instead.
         */
        private final String value;
        private Type(String v) {
            this.value = v;
        }
        public String getValue() { return value; }
    }

    @Expose
    private String label;
    /**
     * A server string that is not in Type is kept as it is, and no constant will match it.
     */
    @Expose
    private String type;
    @Expose
    private boolean taxi;
    @Expose
    private boolean luxury;
    @Expose
    private boolean wav;
    @Expose
    private String color;
    @Expose
    private String licensePlate;
    @Expose
    private String make;
    @Expose
    private String model;
    @Expose
    private int year;
    @Expose
    private int seats;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isTaxi() {
        return taxi;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public boolean isWav() {
        return wav;
    }

    public String getColor() {
        return color;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public int getYear() {
        return year;
    }

    public int getSeats() {
        return seats;
    }
}

/*
 * Gson-mapped payment record: the amount and subtotal, each fee part as an int, a status number
 * and the itemised surcharges. The surcharge int is a single amount, while surcharges lists each
 * Surcharge with its own amount.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Amounts are in minor currency units (cents).
 */
public class Transaction {

    /**
     * Maps a status name to its server number; status is stored as a raw int, so compare
     * getStatus() with getValue().
     */
    public enum PaymentStatus {
        Complete(1);

        private final int value;
        private PaymentStatus(int v) {
            value = v;
        }
        public int getValue() { return value; }
    }

    @Expose
    private int amount;
    @Expose
    private int subtotal;
    @Expose
    private int tip;
    @Expose
    private int tax;
    @Expose
    private int fee;
    @Expose
    private int tolls;
    @Expose
    private int waiting;
    @Expose
    private int discount;
    @Expose
    private int surcharge;
    /**
     * Only 1 has a name in PaymentStatus; any other number has no constant.
     */
    @Expose
    private int status;
    @Expose
    private List<Surcharge> surcharges;

    public int getAmount() {
        return amount;
    }

    public int getSubtotal() {
        return subtotal;
    }

    public int getTip() {
        return tip;
    }

    public int getTax() {
        return tax;
    }

    public int getFee() {
        return fee;
    }

    public int getTolls() {
        return tolls;
    }

    public int getWaiting() {
        return waiting;
    }

    public int getDiscount() {
        return discount;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public int getStatus() {
        return status;
    }

    public List<Surcharge> getSurcharges() {
        return surcharges;
    }
}

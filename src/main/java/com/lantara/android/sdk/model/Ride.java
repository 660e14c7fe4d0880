/*
 * Models one ride exchanged with the server through Gson, with nested types for partial updates,
 * assignment strings, statuses and ride types. Most fields carry @Expose, so a Gson instance built
 * to honor only exposed fields reads and writes them and skips type, waypoints and cancellation.
 * Status and type stay raw strings: the enums supply the matching wire strings through getValue(),
 * and the class itself does no conversion or checking. Accessors read or replace fields without
 * copying, so returned lists are the live lists the ride holds.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ride {

    /**
     * Carries only the fields a caller wants to change on an existing ride. passengers and
     * waitingTime are boxed and start null so that "not set" differs from 0; under Gson's default
     * settings null fields are left out of the JSON, so unset values are not sent.
     */
    public static class RideUpdateParams {

        public Pricing pricing;
        public Transaction transaction;
        public Integer passengers = null;
        public Integer waitingTime = null;
        public Date scheduledTime;
    }

    /**
     * String constants rather than an enum, so they can be compared directly with raw assignment
     * strings using equals.
     */
    public static class AssignmentType {
        public final static String AVAILABLE = "available";
        public final static String PENDING = "pending";
        public final static String ACCEPTED = "accepted";
    }

    /**
     * Each constant wraps the exact wire string; compare getStatus() with getValue(), not name(),
     * because they differ, for example Cancelled maps to "canceled" and EnRoute to "en_route".
     */
    public enum RideStatus {
        Scheduled("scheduled"),     //...Waiting for a driver to be assigned
        EnRoute("en_route"),
        Arrived("arrived"),         //...Driver is at pickup point and ready to take passengers
        InProgress("in_progress"),  //...Ride has started
        Completed("completed"),     //...Ride as completed
        Cancelled("canceled"),     //...Ride was canceled
        NoShow("no_show");           //...Passengers didn't make it

        private final String value;

        private RideStatus(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Same pattern as RideStatus: the constant name is Java-style and getValue() gives the
     * lowercase string to compare with getType().
     */
    public enum Type {
        //...These vlaues need to match the server
        Standard("standard"),
        Hail("hail");

        private final String value;
        private Type(String v) {
            this.value = v;
        }
        public String getValue() { return value; }
    }

    /**
     * Read from and written as the "_id" key; the capitalised field is reached only through getId
     * and setId.
     */
    @Expose
    @SerializedName("_id")
    private String Id;

    @Expose
    private String createdAt;
    @Expose
    private String reservationNumber;

    /**
     * The four location lists start empty, so a Ride made with new returns non-null lists from
     * these getters until a setter stores null. Nothing here fixes what each list index means.
     */
    @Expose
    private List<Float> endLoc = new ArrayList<>();
    @Expose
    private List<Float> destLoc = new ArrayList<>();
    @Expose
    private List<Float> currentLoc = new ArrayList<>();
    @Expose
    private List<Float> startLoc = new ArrayList<>();

    @Expose
    private String from;
    @Expose
    private String to;
    @Expose
    private String couponCode;
    @Expose
    private String customerNotes;
    @Expose
    private String driverNotes;
    private String type;
    /**
     * Raw status string; match it against RideStatus getValue() strings.
     */
    @Expose
    private String status;
    /**
     * Primitive int, so an absent value reads as 0; RideUpdateParams uses Integer for the same
     * field so that unset can be told apart.
     */
    @Expose
    private int passengers;
    @Expose
    private int waitingTime;

    @Expose
    private Pricing pricing;
    @Expose
    private Date startTime;
    @Expose
    private Date scheduledTime;
    @Expose
    private Date returnTime;    //...Used for round trips

    @Expose
    private Date rideStartedTime;
    @Expose
    private Date rideEndTime;

    @Expose
    private List<Offer> offers;
    @Expose
    @SerializedName("extras")
    private RideExtras extras;

    @Expose
    private Company company;
    @Expose
    private boolean ratedByDriver;
    @Expose
    private boolean ratedByRider;

    @Expose
    private float distance;

    /**
     * Plain int with no range check; setLevelType accepts any value.
     */
    @Expose
    private int levelType;
    @Expose
    private Transaction transaction;

    @Expose
    private int startTimeOffset;            //...Offset in seconds from UTC
    @Expose
    private int startTimeUTCOffset;         //...Offset in seconds from UTC
    @Expose
    private String startTimeZone;           //...Timezone of the time at which ride was created

    @Expose
    private String airline;
    @Expose
    private String flightNumber;
    private List<Waypoint> waypoints;
    private Cancellation cancellation;

    public String getTo() {
        return to;
    }
    public void setTo(String to) {
        this.to = to;
    }

    public Transaction getTransaction() {
        return transaction;
    }
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }

    public Date getStartTime() {
        return startTime;
    }
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getPassengers() {
        return passengers;
    }
    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public int getLevelType() {
        return levelType;
    }
    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public int getWaitingTime() {
        return waitingTime;
    }
    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public String getId() {
        return Id;
    }
    public void setId(String id) {
        Id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public List<Float> getEndLoc() {
        return endLoc;
    }
    public void setEndLoc(List<Float> endLoc) {
        this.endLoc = endLoc;
    }

    public String getCouponCode() {
        return couponCode;
    }
    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public List<Float> getDestLoc() {
        return destLoc;
    }
    public void setDestLoc(List<Float> destLoc) {
        this.destLoc = destLoc;
    }

    public boolean isRatedByDriver() {
        return ratedByDriver;
    }
    public void setRatedByDriver(boolean ratedByDriver) {
        this.ratedByDriver = ratedByDriver;
    }

    public String getDriverNotes() {
        return driverNotes;
    }
    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }
    public void setCurrentLoc(List<Float> currentLoc) {
        this.currentLoc = currentLoc;
    }

    public boolean isRatedByRider() {
        return ratedByRider;
    }
    public void setRatedByRider(boolean ratedByRider) {
        this.ratedByRider = ratedByRider;
    }

    public List<Float> getStartLoc() {
        return startLoc;
    }
    public void setStartLoc(List<Float> startLoc) {
        this.startLoc = startLoc;
    }

    /**
     * Reads the company field; the accessor pair is named Group while the serialized field keeps
     * the name company.
     */
    public Company getGroup() {
        return company;
    }
    public void setGroup(Company company) {
        this.company = company;
    }

    public Pricing getPricing() {
        return pricing;
    }
    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }
    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getRideStartedTime() {
        return rideStartedTime;
    }
    public void setRideStartedTime(Date rideStartedTime) {
        this.rideStartedTime = rideStartedTime;
    }

    public Date getRideEndTime() {
        return rideEndTime;
    }
    public void setRideEndTime(Date rideEndTime) {
        this.rideEndTime = rideEndTime;
    }

    public List<Offer> getOffers() {
        return offers;
    }
    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public float getDistance() {
        return distance;
    }
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public RideExtras getExtras() {
        return extras;
    }
    public void setExtras(RideExtras extras) {
        this.extras = extras;
    }

    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Getter only; unlike startTimeUTCOffset there is no setter, so it changes only through
     * deserialization.
     */
    public int getStartTimeOffset() {
        return startTimeOffset;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public int getStartTimeUTCOffset() { return startTimeUTCOffset; }
    /**
     * Writes startTimeUTCOffset; the setter's name differs from the getter's, so search for this
     * name when looking for writers of the offset.
     */
    public void setRideStartTimeUTCOffset(int offset) {
        startTimeUTCOffset = offset;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getCustomerNotes() {
        return customerNotes;
    }

    public void setCustomerNotes(String customerNotes) {
        this.customerNotes = customerNotes;
    }

    public Date getReturnTime() { return returnTime; }

    public void setReturnTime(Date returnTime) { this.returnTime = returnTime; }

    public String getReservationNumber() { return reservationNumber; }

    /**
     * Getter only; stays null unless deserialization filled it.
     */
    public Cancellation getCancellation() { return cancellation; }

    public String getType() {
        return type;
    }
}

/*
 * Stand-in for the app's own server's database: the in-memory state of the API stand-in
 * (ApiServer). Users, sessions, cards, rides, quotes, ratings, drivers and the rest live here, with
 * the seed data (service levels with their pricing, drivers with vehicles, airlines, corporate
 * accounts, coupons, the app configuration, Lyft's ride types and cars) created in code at start.
 * The entity fields are named as the JSON of the sdk models (com.lantara.android.sdk.model.*), so
 * Gson writes them as the app reads them; transient fields are the server's own.
 */
package com.lantara.standin;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {

    static final int PAYMENT_PENDING = 0;
    static final int PAYMENT_COMPLETE = 1;
    static final int PAYMENT_FAILED = 2;

    /** Drivers farther than this from a requested point are not "nearby". */
    static final double NEARBY_RADIUS_M = 5000d;

    /** Waiting at the pickup is free for this many seconds, then charged at the time rate. */
    static final int FREE_WAIT_SECONDS = 120;

    static final int AIRPORT_SURCHARGE = 300;

    // ---------------------------------------------------------------- entities

    static class User {
        String _id, firstName, lastName, email, phone, phoneFormatted, phoneCountryCode, photo, firebaseToken;
        transient byte[] salt;
        transient String passwordHash;
        transient String resetToken;
        transient List<Place> locations = new ArrayList<>();
        transient List<String> preferredDrivers = new ArrayList<>();
        transient List<String> rejectedDrivers = new ArrayList<>();
        transient List<String> corporateAccounts = new ArrayList<>();
    }

    /** A saved place of UserMetadata (sdk model Location). */
    static class Place {
        String label, address;
        double[] coordinate;
    }

    static class Session {
        String token, refreshToken;
        Date expires, refreshTokenExpires;
        transient String userId;
        transient JsonElement device;
    }

    static class Card {
        String _id, brand, last_four;
        int expiration_month, expiration_year;
        String label;
        boolean primary, failed;
        transient String userId;
    }

    static class Pricing {
        String currency;
        int baseFare, rateDistance, rateDistanceUnit, rateDuration, rateDurationPrecision, ratePerPassenger;

        Pricing(String currency, int baseFare, int rateDistance, int rateDistanceUnit, int rateDuration,
                int rateDurationPrecision, int ratePerPassenger) {
            this.currency = currency;
            this.baseFare = baseFare;
            this.rateDistance = rateDistance;
            this.rateDistanceUnit = rateDistanceUnit;
            this.rateDuration = rateDuration;
            this.rateDurationPrecision = rateDurationPrecision;
            this.ratePerPassenger = ratePerPassenger;
        }
    }

    static class CorporateAccount {
        String _id, businessName, image;
        transient String accountNumber, emailDomain;
    }

    static class InputField {
        int inputType;
        String title, defaultValue;
        boolean required;
        int minValue, maxValue;
        List<String> values;
        String extraKeyName;
    }

    static class PrePaySettings {
        boolean required;
    }

    static class ServiceLevel {
        String _id;
        int levelType;
        String name, description;
        int prescheduleInterval;
        String group;
        CorporateAccount corporateAccount;
        boolean promptForPassengerCount, destinationRequired;
        List<InputField> inputFields = new ArrayList<>();
        boolean roundTripEnabled;
        String photo;
        PrePaySettings prePaySettings = new PrePaySettings();
        transient Pricing pricing;
        /** Booking fee, minor units. */
        transient int fee;
        transient int taxPercent;
    }

    static class Vehicle {
        String label, type;
        boolean taxi, luxury, wav;
        String color, licensePlate, make, model;
        int year, seats;
    }

    /** A driver's drive session: who drives which vehicle, and where the car is. */
    static class Driver {
        String _id;
        String driver;
        Vehicle vehicle;
        double[] currentLoc;
        float currentLocBearing;
        /** Where the car is put, relative to a requested point, when it has no place near it. */
        transient double offsetBearing, offsetMeters;
        transient String rideId;
        transient List<String> serviceLevels = new ArrayList<>();
    }

    static class Airline {
        String iata, name;

        Airline(String iata, String name) {
            this.iata = iata;
            this.name = name;
        }
    }

    static class AppConfig {
        String howItWorks, email, phone;
    }

    static class Rating {
        String _id;
        int rating;
        String message, ride, user;
        Date createdAt;
        /** Who was rated, and as what ("driver" or "rider"). */
        transient String ratee, role;
    }

    static class Message {
        /** The message and the id of the user who sent it. */
        String _id, message, sender;
        Date createdAt;
    }

    static class Surcharge {
        String _id, description;
        int amount;
    }

    static class Transaction {
        int amount, subtotal, tip, tax, fee, tolls, waiting, discount, surcharge, status;
        List<Surcharge> surcharges = new ArrayList<>();

        void total() {
            amount = subtotal + waiting + tolls + fee + tax + surcharge + tip - discount;
        }
    }

    static class Quote {
        String _id;
        Pricing pricing;
        boolean validEstimate;
        double duration, distance;
        int total, surcharge, tax, tip, fee, discount;
        transient String serviceLevelId;
    }

    static class Company {
        String _id;
    }

    static class Cancellation {
        String reason;
    }

    static class Ride {
        String _id, createdAt, reservationNumber;
        double[] endLoc = new double[0], destLoc = new double[0], currentLoc = new double[0], startLoc = new double[0];
        String from, to, couponCode, customerNotes, driverNotes;
        String type = "standard";
        String status;
        int passengers, waitingTime;
        Pricing pricing;
        Date startTime, scheduledTime, returnTime, rideStartedTime, rideEndTime;
        List<Object> offers = new ArrayList<>();
        JsonElement extras;
        Company company;
        boolean ratedByDriver, ratedByRider;
        float distance;
        int levelType;
        Transaction transaction;
        int startTimeOffset, startTimeUTCOffset;
        String startTimeZone;
        String airline, flightNumber;
        Cancellation cancellation;
        transient String userId, serviceLevelId, driverId, quoteId;
        transient Date arrivedAt;
        transient List<Message> messages = new ArrayList<>();
        transient int riderChatUnread;
    }

    /** A mail the server sent (password reset, receipts). */
    static class Mail {
        String to, subject, body;
        Date sentAt;
    }

    static class LyftRideType {
        String rideType, displayName;
        int base, perMile, perMinute, minimum;
    }

    static class LyftCar {
        String rideType;
        double[] loc;
        double offsetBearing, offsetMeters;
    }

    static class LyftToken {
        String token, clientId;
        Date expires;
    }

    // ---------------------------------------------------------------- state

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Card> cards = new LinkedHashMap<>();
    final Map<String, ServiceLevel> serviceLevels = new LinkedHashMap<>();
    final Map<String, CorporateAccount> corporateAccounts = new LinkedHashMap<>();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<String, Ride> rides = new LinkedHashMap<>();
    final Map<String, Quote> quotes = new LinkedHashMap<>();
    final List<Rating> ratings = new ArrayList<>();
    final List<Airline> airlines = new ArrayList<>();
    final Map<String, Integer> couponPercents = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    final List<Mail> outbox = new ArrayList<>();
    final AppConfig appConfig = new AppConfig();
    final Map<String, LyftRideType> lyftRideTypes = new LinkedHashMap<>();
    final List<LyftCar> lyftCars = new ArrayList<>();
    final Map<String, LyftToken> lyftTokens = new LinkedHashMap<>();
    /** Where Lyft drives: boxes of {south, west, north, east} in degrees. */
    final List<double[]> lyftArea = new ArrayList<>();

    private long idSeq = 0x5f00000000L;
    private int reservationSeq = 100000;

    /** A new 24-hex-digit id, shaped like the server's object ids. */
    String newId() {
        return String.format("%024x", ++idSeq);
    }

    String newReservationNumber() {
        return "LR-" + (++reservationSeq);
    }

    // ---------------------------------------------------------------- lookups

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    List<Card> cardsOf(String userId) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards.values()) {
            if (c.userId.equals(userId)) {
                list.add(c);
            }
        }
        return list;
    }

    Card primaryCard(String userId) {
        for (Card c : cardsOf(userId)) {
            if (c.primary) {
                return c;
            }
        }
        return null;
    }

    static boolean isExpired(Card card) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return card.expiration_year < year || (card.expiration_year == year && card.expiration_month < month);
    }

    /** The corporate accounts a user may ride on: those joined, and those of the user's email domain. */
    List<CorporateAccount> accountsOf(User user) {
        List<CorporateAccount> list = new ArrayList<>();
        String domain = user.email == null ? "" : user.email.substring(user.email.indexOf('@') + 1);
        for (CorporateAccount a : corporateAccounts.values()) {
            if (user.corporateAccounts.contains(a._id) || a.emailDomain.equalsIgnoreCase(domain)) {
                list.add(a);
            }
        }
        return list;
    }

    List<Ride> ridesOf(String userId) {
        List<Ride> list = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.userId.equals(userId)) {
                list.add(r);
            }
        }
        return list;
    }

    List<Ride> failedRides(String userId) {
        List<Ride> list = new ArrayList<>();
        for (Ride r : ridesOf(userId)) {
            if (r.transaction != null && r.transaction.status == PAYMENT_FAILED) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * A car keeps its stored place while that is near the requested point; a car with no place
     * near it is put around the point at its own bearing and distance, and keeps that place.
     */
    static double[] placeNear(double[] stored, double[] at, double offsetBearing, double offsetMeters) {
        if (stored != null && Geo.distance(stored, at) <= NEARBY_RADIUS_M) {
            return stored;
        }
        return Geo.offset(at, offsetBearing, offsetMeters);
    }

    /** The free drivers near a point, each moved there first if it had no place near it. */
    List<Driver> driversNear(double[] at, String serviceLevelId) {
        List<Driver> list = new ArrayList<>();
        for (Driver d : drivers.values()) {
            if (d.rideId != null || (serviceLevelId != null && !d.serviceLevels.contains(serviceLevelId))) {
                continue;
            }
            d.currentLoc = placeNear(d.currentLoc, at, d.offsetBearing, d.offsetMeters);
            list.add(d);
        }
        return list;
    }

    // ---------------------------------------------------------------- fares

    /**
     * The fare of a trip of the given length and time on a service level: base fare, distance and
     * time rates, extra passengers, waiting beyond the free minutes, the airport surcharge, the
     * coupon discount, tax and the booking fee. Status and tip are left to the caller.
     */
    Transaction fare(ServiceLevel level, double meters, int seconds, int passengers, String couponCode,
                     boolean airport, int waitingSeconds) {
        Pricing p = level.pricing;
        double unitMeters = p.rateDistanceUnit == 1 ? 1000d : Geo.METERS_PER_MILE;
        Transaction t = new Transaction();
        t.subtotal = p.baseFare
                + (int) Math.round(p.rateDistance * meters / unitMeters)
                + (int) Math.round((double) p.rateDuration * seconds / p.rateDurationPrecision)
                + p.ratePerPassenger * Math.max(0, passengers - 1);
        t.waiting = (int) Math.round((double) p.rateDuration * Math.max(0, waitingSeconds - FREE_WAIT_SECONDS)
                / p.rateDurationPrecision);
        if (airport) {
            Surcharge s = new Surcharge();
            s._id = newId();
            s.description = "Airport pickup";
            s.amount = AIRPORT_SURCHARGE;
            t.surcharges.add(s);
            t.surcharge += s.amount;
        }
        if (couponCode != null && couponPercents.containsKey(couponCode.toUpperCase())) {
            t.discount = t.subtotal * couponPercents.get(couponCode.toUpperCase()) / 100;
        }
        t.tax = (int) Math.round((t.subtotal + t.waiting - t.discount) * level.taxPercent / 100d);
        t.fee = level.fee;
        t.status = PAYMENT_PENDING;
        t.total();
        return t;
    }

    /**
     * Charges a completed ride: a corporate ride is billed to its account; any other goes on the
     * rider's primary card, and fails when there is none or it is expired or failed; a card that
     * could not pay is marked failed.
     */
    void charge(Ride ride) {
        if (ride.levelType == 1) {
            ride.transaction.status = PAYMENT_COMPLETE;
            return;
        }
        Card card = primaryCard(ride.userId);
        if (card == null || isExpired(card) || card.failed) {
            ride.transaction.status = PAYMENT_FAILED;
            if (card != null) {
                card.failed = true;
            }
        } else {
            ride.transaction.status = PAYMENT_COMPLETE;
        }
    }

    // ---------------------------------------------------------------- seed

    Store() {
        appConfig.howItWorks = "https://rides.example/how-it-works";
        appConfig.email = "support@rides.example";
        appConfig.phone = "+18005550199";

        couponPercents.put("WELCOME10", 10);
        couponPercents.put("HALFOFF", 50);

        String[][] airlineRows = {
                {"AA", "American Airlines"}, {"AC", "Air Canada"}, {"AF", "Air France"},
                {"AS", "Alaska Airlines"}, {"B6", "JetBlue Airways"}, {"BA", "British Airways"},
                {"DL", "Delta Air Lines"}, {"LH", "Lufthansa"}, {"UA", "United Airlines"},
                {"WN", "Southwest Airlines"}};
        for (String[] row : airlineRows) {
            airlines.add(new Airline(row[0], row[1]));
        }

        CorporateAccount acme = corporateAccount("Acme Corporation", "ACME-1001", "acme.example");
        CorporateAccount globex = corporateAccount("Globex", "GLBX-2002", "globex.example");

        ServiceLevel standard = serviceLevel("Standard", "Everyday rides for up to 4",
                new Pricing("USD", 250, 150, 0, 30, 60, 0), 200, 8);
        standard.inputFields.add(stepper(2, "Passengers", "1", 1, 4, "passengers"));
        standard.inputFields.add(field(5, "Airport pickup", false, "airport"));
        standard.inputFields.add(field(0, "Notes for the driver", false, "notes"));
        standard.inputFields.add(field(6, "Coupon code", false, "couponCode"));

        ServiceLevel xl = serviceLevel("XL", "Larger vehicles for up to 6",
                new Pricing("USD", 400, 225, 0, 45, 60, 100), 200, 8);
        xl.inputFields.add(stepper(2, "Passengers", "1", 1, 6, "passengers"));
        xl.inputFields.add(stepper(1, "Bags", "0", 0, 6, "bags"));
        xl.inputFields.add(field(3, "Child seat", false, "childSeat"));
        xl.inputFields.add(field(6, "Coupon code", false, "couponCode"));

        ServiceLevel black = serviceLevel("Black", "Luxury sedans",
                new Pricing("USD", 700, 350, 0, 60, 60, 0), 300, 8);
        black.inputFields.add(stepper(2, "Passengers", "1", 1, 4, "passengers"));
        black.inputFields.add(field(5, "Airport pickup", false, "airport"));
        black.inputFields.add(field(0, "Notes for the driver", false, "notes"));

        ServiceLevel intercity = serviceLevel("Intercity", "Booked trips between cities",
                new Pricing("EUR", 500, 120, 1, 1800, 3600, 0), 0, 10);
        intercity.destinationRequired = true;
        intercity.roundTripEnabled = true;
        intercity.prescheduleInterval = 60;
        intercity.inputFields.add(stepper(2, "Passengers", "1", 1, 4, "passengers"));
        intercity.inputFields.add(stepper(1, "Bags", "1", 0, 4, "bags"));

        ServiceLevel acmeLevel = corporateLevel(acme);
        ServiceLevel globexLevel = corporateLevel(globex);

        driver("Maria", "Lopez", "+14155550101", 40, 350,
                vehicle("sedan", "White", "Toyota", "Camry", 2019, 4, "7ABC123"),
                standard, intercity, acmeLevel, globexLevel);
        driver("James", "Chen", "+14155550102", 160, 800,
                vehicle("sedan", "Silver", "Honda", "Accord", 2020, 4, "8DEF456"),
                standard, intercity, acmeLevel, globexLevel);
        driver("Aisha", "Khan", "+14155550103", 250, 1300,
                vehicle("sedan", "Blue", "Toyota", "Prius", 2021, 4, "6GHI789"),
                standard, acmeLevel, globexLevel);
        driver("David", "Miller", "+14155550104", 310, 600,
                vehicle("suv", "Black", "Chevrolet", "Suburban", 2018, 7, "5JKL012"),
                standard, xl);
        Driver sofia = driver("Sofia", "Rossi", "+14155550105", 95, 1800,
                vehicle("sprinter", "Grey", "Ford", "Transit", 2019, 12, "4MNO345"), xl);
        sofia.vehicle.wav = true;
        Driver luca = driver("Luca", "Bianchi", "+14155550106", 200, 1000,
                vehicle("sedan", "Black", "Mercedes-Benz", "S-Class", 2022, 4, "3PQR678"), black);
        luca.vehicle.luxury = true;
        Driver tom = driver("Tom", "Becker", "+14155550107", 20, 2200,
                vehicle("sedan", "Yellow", "Ford", "Crown Victoria", 2011, 4, "2STU901"), standard);
        tom.vehicle.taxi = true;

        lyftRideType("lyft_line", "Lyft Shared", 150, 90, 15, 400);
        lyftRideType("lyft", "Lyft", 200, 115, 20, 500);
        lyftRideType("lyft_plus", "Lyft XL", 300, 200, 30, 700);
        lyftCar("lyft_line", 70, 900);
        lyftCar("lyft_line", 190, 1600);
        lyftCar("lyft", 120, 500);
        lyftCar("lyft", 280, 1100);
        lyftCar("lyft", 340, 2400);
        lyftCar("lyft_plus", 10, 1400);
        // The contiguous United States and southern Canada.
        lyftArea.add(new double[]{24.5, -125.0, 60.0, -52.0});
    }

    private CorporateAccount corporateAccount(String name, String accountNumber, String emailDomain) {
        CorporateAccount a = new CorporateAccount();
        a._id = newId();
        a.businessName = name;
        a.accountNumber = accountNumber;
        a.emailDomain = emailDomain;
        corporateAccounts.put(a._id, a);
        return a;
    }

    private ServiceLevel serviceLevel(String name, String description, Pricing pricing, int fee, int taxPercent) {
        ServiceLevel l = new ServiceLevel();
        l._id = newId();
        l.name = name;
        l.description = description;
        l.pricing = pricing;
        l.fee = fee;
        l.taxPercent = taxPercent;
        l.promptForPassengerCount = true;
        serviceLevels.put(l._id, l);
        return l;
    }

    private ServiceLevel corporateLevel(CorporateAccount account) {
        ServiceLevel l = serviceLevel(account.businessName + " Business", "Billed to " + account.businessName,
                new Pricing("USD", 300, 160, 0, 35, 60, 0), 0, 8);
        l.levelType = 1;
        l.group = account._id;
        l.corporateAccount = account;
        l.inputFields.add(stepper(2, "Passengers", "1", 1, 4, "passengers"));
        l.inputFields.add(field(0, "Cost center", true, "costCenter"));
        InputField department = field(4, "Department", true, "department");
        department.values = Arrays.asList("Sales", "Engineering", "Operations", "Finance");
        department.defaultValue = "Sales";
        l.inputFields.add(department);
        return l;
    }

    private static InputField field(int inputType, String title, boolean required, String extraKeyName) {
        InputField f = new InputField();
        f.inputType = inputType;
        f.title = title;
        f.required = required;
        f.extraKeyName = extraKeyName;
        return f;
    }

    private static InputField stepper(int inputType, String title, String defaultValue, int min, int max,
                                      String extraKeyName) {
        InputField f = field(inputType, title, true, extraKeyName);
        f.defaultValue = defaultValue;
        f.minValue = min;
        f.maxValue = max;
        return f;
    }

    private static Vehicle vehicle(String type, String color, String make, String model, int year, int seats,
                                   String plate) {
        Vehicle v = new Vehicle();
        v.type = type;
        v.color = color;
        v.make = make;
        v.model = model;
        v.year = year;
        v.seats = seats;
        v.licensePlate = plate;
        v.label = color + " " + make + " " + model;
        return v;
    }

    private Driver driver(String firstName, String lastName, String phone, double offsetBearing,
                          double offsetMeters, Vehicle vehicle, ServiceLevel... levels) {
        User u = new User();
        u._id = newId();
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = firstName.toLowerCase() + "." + lastName.toLowerCase() + "@drivers.rides.example";
        u.phone = phone;
        u.phoneFormatted = "(" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8);
        u.phoneCountryCode = "US";
        users.put(u._id, u);

        Driver d = new Driver();
        d._id = newId();
        d.driver = u._id;
        d.vehicle = vehicle;
        d.offsetBearing = offsetBearing;
        d.offsetMeters = offsetMeters;
        d.currentLocBearing = (float) ((offsetBearing + 90) % 360);
        for (ServiceLevel l : levels) {
            d.serviceLevels.add(l._id);
        }
        drivers.put(d._id, d);
        return d;
    }

    private void lyftRideType(String rideType, String displayName, int base, int perMile, int perMinute,
                              int minimum) {
        LyftRideType t = new LyftRideType();
        t.rideType = rideType;
        t.displayName = displayName;
        t.base = base;
        t.perMile = perMile;
        t.perMinute = perMinute;
        t.minimum = minimum;
        lyftRideTypes.put(rideType, t);
    }

    private void lyftCar(String rideType, double offsetBearing, double offsetMeters) {
        LyftCar c = new LyftCar();
        c.rideType = rideType;
        c.offsetBearing = offsetBearing;
        c.offsetMeters = offsetMeters;
        lyftCars.add(c);
    }
}

/*
 * Stand-in for the outside web services the app calls, answered by the API stand-in (ApiServer)
 * on their own paths, since none of them can be had:
 * - Google's Directions API, GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng:
 *   a straight-line route (encoded overview polyline) timed at city speed;
 * - Lyft's public API: POST /oauth/token (client credentials, HTTP Basic), and with its bearer
 *   token GET /v1/eta, /v1/cost and /v1/drivers, computed from the coordinates, Lyft's stored
 *   ride types and its cars placed around the requested point; empty outside Lyft's stored area.
 */
package com.lantara.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class OutsideServices {

    static final int LYFT_TOKEN_SECONDS = 86400;

    private final ApiServer mApi;
    private final Store mStore;

    OutsideServices(ApiServer api) {
        mApi = api;
        mStore = api.store;
    }

    /** The answer for an outside service's path, or null when the path is none of theirs. */
    ApiServer.Reply route(ApiServer.Req r) {
        String path = r.path;
        if (r.method.equals("GET") && path.equals("/maps/api/directions/json")) {
            return directions(r);
        }
        if (r.method.equals("POST") && path.equals("/oauth/token")) {
            return lyftToken(r);
        }
        if (r.method.equals("GET") && (path.equals("/v1/eta") || path.equals("/v1/cost") || path.equals("/v1/drivers"))) {
            checkLyftToken(r);
            if (path.equals("/v1/eta")) {
                return lyftEtas(r);
            }
            return path.equals("/v1/cost") ? lyftCosts(r) : lyftDrivers(r);
        }
        return null;
    }

    // ---------------------------------------------------------------- Google directions

    private static double[] latLngText(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static JsonObject valueText(long value, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private ApiServer.Reply directions(ApiServer.Req r) {
        double[] origin = latLngText(r.param("origin"));
        double[] destination = latLngText(r.param("destination"));
        JsonObject answer = new JsonObject();
        // Only "lat,lng" text is read here, and anything else gets INVALID_REQUEST; Google's
        // Directions API also accepts addresses and place IDs, and it requires an API key, which
        // this stub never asks for.
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.addProperty("error_message", "origin and destination must be lat,lng");
            answer.add("routes", new JsonArray());
            return mApi.okJson(200, answer);
        }
        // The route is always one straight great-circle step timed at a fixed city speed, whereas
        // Google's routes follow roads and can hold many steps.
        long meters = Math.round(Geo.distance(origin, destination));
        int seconds = Geo.driveSeconds(meters);
        JsonObject distance = valueText(meters, meters < 1000 ? meters + " m"
                : String.format(Locale.US, "%.1f km", meters / 1000d));
        int minutes = Math.max(1, Math.round(seconds / 60f));
        JsonObject duration = valueText(seconds, minutes + (minutes == 1 ? " min" : " mins"));
        String polyline = Geo.encodePolyline(origin, destination);

        JsonObject step = new JsonObject();
        step.add("distance", distance);
        step.add("duration", duration);
        step.add("start_location", point(origin));
        step.add("end_location", point(destination));
        JsonObject stepLine = new JsonObject();
        stepLine.addProperty("points", polyline);
        step.add("polyline", stepLine);
        step.addProperty("travel_mode", "DRIVING");
        JsonArray steps = new JsonArray();
        steps.add(step);

        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        leg.add("start_location", point(origin));
        leg.add("end_location", point(destination));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject bounds = new JsonObject();
        bounds.add("northeast", point(new double[]{Math.max(origin[0], destination[0]), Math.max(origin[1], destination[1])}));
        bounds.add("southwest", point(new double[]{Math.min(origin[0], destination[0]), Math.min(origin[1], destination[1])}));
        JsonObject overview = new JsonObject();
        overview.addProperty("points", polyline);
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        // The summary is always empty here, while Google names the route's main road.
        route.addProperty("summary", "");
        JsonArray routes = new JsonArray();
        routes.add(route);

        answer.addProperty("status", "OK");
        answer.add("routes", routes);
        return mApi.okJson(200, answer);
    }

    // ---------------------------------------------------------------- Lyft

    private static ApiServer.ApiError lyftError(int code, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return new ApiServer.ApiError(new ApiServer.Reply(code, "application/json; charset=utf-8",
                o.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Client credentials (HTTP Basic client id and secret) buy a public-scope bearer token. */
    private ApiServer.Reply lyftToken(ApiServer.Req r) {
        String auth = r.header("Authorization");
        String clientId = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                // Any client id with a non-empty secret buys a token because the secret is never
                // compared; Lyft rejects client credentials it does not know.
                if (colon > 0 && colon < pair.length() - 1) {
                    clientId = pair.substring(0, colon);
                }
            } catch (IllegalArgumentException e) {
                // answered below
            }
        }
        if (clientId == null) {
            throw lyftError(401, "invalid_client", "Client id and secret are required (HTTP Basic)");
        }
        String type = r.header("Content-Type");
        String grantType = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? r.form().get("grant_type") : ApiServer.str(r.json(), "grant_type");
        if (!"client_credentials".equals(grantType)) {
            throw lyftError(400, "unsupported_grant_type", "grant_type must be client_credentials");
        }
        Store.LyftToken token = new Store.LyftToken();
        token.token = mApi.newToken();
        token.clientId = clientId;
        token.expires = new Date(System.currentTimeMillis() + LYFT_TOKEN_SECONDS * 1000L);
        mStore.lyftTokens.put(token.token, token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token.token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", LYFT_TOKEN_SECONDS);
        o.addProperty("scope", "public");
        return mApi.okJson(200, o);
    }

    private void checkLyftToken(ApiServer.Req r) {
        String auth = r.header("Authorization");
        Store.LyftToken token = auth != null && auth.startsWith("Bearer ")
                ? mStore.lyftTokens.get(auth.substring(7).trim()) : null;
        if (token == null || token.expires.before(new Date())) {
            throw lyftError(401, "invalid_token", "The access token is unknown or expired");
        }
    }

    private static double number(ApiServer.Req r, String name) {
        try {
            return Double.parseDouble(r.param(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw lyftError(400, "bad_parameter", name + " must be a number");
        }
    }

    /** The ride types asked for: one by name, or all of them for "all" or none given. */
    private List<Store.LyftRideType> rideTypes(ApiServer.Req r) {
        String rideType = r.param("ride_type");
        if (rideType == null || rideType.isEmpty() || rideType.equalsIgnoreCase("all")) {
            return new ArrayList<>(mStore.lyftRideTypes.values());
        }
        Store.LyftRideType type = mStore.lyftRideTypes.get(rideType);
        if (type == null) {
            throw lyftError(400, "bad_parameter", "Unknown ride_type " + rideType);
        }
        return Collections.singletonList(type);
    }

    /** Whether Lyft drives at a point; elsewhere its answers list no ride types and no cars. */
    private boolean lyftServes(double[] at) {
        for (double[] box : mStore.lyftArea) {
            if (at[0] >= box[0] && at[0] <= box[2] && at[1] >= box[1] && at[1] <= box[3]) {
                return true;
            }
        }
        return false;
    }

    /** The Lyft cars near a point, each put around it first when it had no place near it. */
    private void placeCars(double[] at) {
        for (Store.LyftCar car : mStore.lyftCars) {
            car.loc = Store.placeNear(car.loc, at, car.offsetBearing, car.offsetMeters);
        }
    }

    private ApiServer.Reply lyftEtas(ApiServer.Req r) {
        double[] at = {number(r, "lat"), number(r, "lng")};
        placeCars(at);
        JsonArray etas = new JsonArray();
        for (Store.LyftRideType type : lyftServes(at) ? rideTypes(r) : Collections.<Store.LyftRideType>emptyList()) {
            double nearest = -1;
            for (Store.LyftCar car : mStore.lyftCars) {
                double d = Geo.distance(car.loc, at);
                if (car.rideType.equals(type.rideType) && d <= Store.NEARBY_RADIUS_M && (nearest < 0 || d < nearest)) {
                    nearest = d;
                }
            }
            JsonObject eta = new JsonObject();
            eta.addProperty("ride_type", type.rideType);
            eta.addProperty("display_name", type.displayName);
            if (nearest >= 0) {
                // The ETA is the straight-line distance to the nearest matching car driven at the
                // fixed city speed, not a road-based estimate as Lyft gives.
                eta.addProperty("eta_seconds", Geo.driveSeconds(nearest));
            }
            eta.addProperty("is_valid_estimate", nearest >= 0);
            etas.add(eta);
        }
        JsonObject o = new JsonObject();
        o.add("eta_estimates", etas);
        return mApi.okJson(200, o);
    }

    private ApiServer.Reply lyftCosts(ApiServer.Req r) {
        double[] start = {number(r, "start_lat"), number(r, "start_lng")};
        double[] end = {number(r, "end_lat"), number(r, "end_lng")};
        double meters = Geo.distance(start, end);
        double miles = meters / Geo.METERS_PER_MILE;
        int seconds = Geo.driveSeconds(meters);
        JsonArray costs = new JsonArray();
        for (Store.LyftRideType type : lyftServes(start) && lyftServes(end) ? rideTypes(r)
                : Collections.<Store.LyftRideType>emptyList()) {
            // The price comes from the stored rates applied to straight-line miles and the
            // fixed-speed time, so it ignores the road route.
            int cost = Math.max(type.minimum,
                    type.base + (int) Math.round(type.perMile * miles) + (int) Math.round(type.perMinute * seconds / 60d));
            JsonObject estimate = new JsonObject();
            estimate.addProperty("ride_type", type.rideType);
            estimate.addProperty("display_name", type.displayName);
            estimate.addProperty("currency", "USD");
            estimate.addProperty("estimated_cost_cents_min", cost);
            estimate.addProperty("estimated_cost_cents_max", cost + cost / 4);
            estimate.addProperty("estimated_distance_miles", Math.round(miles * 100) / 100d);
            estimate.addProperty("estimated_duration_seconds", seconds);
            estimate.addProperty("is_valid_estimate", true);
            // Surge is always reported as "0%" in this stub, whereas Lyft's primetime percentage
            // rises with demand.
            estimate.addProperty("primetime_percentage", "0%");
            costs.add(estimate);
        }
        JsonObject o = new JsonObject();
        o.add("cost_estimates", costs);
        return mApi.okJson(200, o);
    }

    private ApiServer.Reply lyftDrivers(ApiServer.Req r) {
        double[] at = {number(r, "lat"), number(r, "lng")};
        placeCars(at);
        JsonArray byType = new JsonArray();
        for (Store.LyftRideType type : lyftServes(at) ? mStore.lyftRideTypes.values()
                : Collections.<Store.LyftRideType>emptyList()) {
            JsonArray drivers = new JsonArray();
            for (Store.LyftCar car : mStore.lyftCars) {
                if (car.rideType.equals(type.rideType) && Geo.distance(car.loc, at) <= Store.NEARBY_RADIUS_M) {
                    JsonArray locations = new JsonArray();
                    locations.add(point(car.loc));
                    JsonObject driver = new JsonObject();
                    driver.add("locations", locations);
                    drivers.add(driver);
                }
            }
            if (drivers.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("ride_type", type.rideType);
                group.add("drivers", drivers);
                byType.add(group);
            }
        }
        JsonObject o = new JsonObject();
        o.add("nearby_drivers", byType);
        return mApi.okJson(200, o);
    }
}

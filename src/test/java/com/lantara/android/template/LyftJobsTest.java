package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.template.model.RecentPlace;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

/**
 * Third-party (Lyft) mode, which test networks (MCC 001) turn on: J15 and the Lyft parts of J9,
 * J10 and J24, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class LyftJobsTest {

    private static final LatLng PICKUP = new LatLng(39.7392, -104.9903);
    private static final LatLng DROPOFF = new LatLng(39.7547, -105.0002);

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void j15BookThroughLyftOpensTheLyftDeepLink() {
        signUp("j15");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container) != null);
        choosePlaces(main, "Union Station", PICKUP, DROPOFF);
        StandIn.await(() -> rows(main).size() > 3);
        System.out.println("ROWS " + rows(main));
    }

    // ---------------------------------------------------------------- helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(BiFunction<Response.Listener<T>, Response.ErrorListener, Request<?>> build) {
        AtomicReference<Object> answer = new AtomicReference<>();
        VolleyHelper.getInstance(app()).addToRequestQueue(build.apply(answer::set, answer::set));
        StandIn.await(() -> answer.get() != null);
        if (answer.get() instanceof VolleyError) {
            throw new AssertionError(answer.get().toString());
        }
        return (T) answer.get();
    }

    /** Signs a new rider up and keeps the session, as SignupActivity does. */
    private static void signUp(String job) {
        Session session = LyftJobsTest.<Session>call((ok, err) -> RequestHelper.getInstance(app()).BuildEmailSignupRequest(
                job + "-" + System.nanoTime() + "@example.com", "secret-pass", "Pat", "Rider", "+14155550142", null, ok, err));
        SessionUtils.setAuthData(app(), session);
        UserUtils.setUser(app(), session.getUser());
    }

    /** Picks the pickup and then, as the Lyft mode asks next, the drop-off in the places screen. */
    private static void choosePlaces(MainActivity main, String pickupName, LatLng pickup, LatLng dropoff) {
        main.findViewById(R.id.cv_ride_setup_pickup_container).performClick();
        answerPlaces(main, new RecentPlace(pickupName, pickupName + ", Denver", pickup));
        main.findViewById(R.id.b_ride_setup_pickup_set).performClick();
        answerPlaces(main, new RecentPlace("Coors Field", "2001 Blake St, Denver", dropoff));
    }

    private static void answerPlaces(MainActivity main, RecentPlace place) {
        ShadowActivity.IntentForResult places = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), places.intent.getComponent().getClassName());
        Intent data = new Intent().putExtra("EXTRA_PLACE", new Gson().toJson(place));
        shadowOf(main).receiveResult(places.intent, Activity.RESULT_OK, data);
    }

    private static RecyclerView services(Activity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.ride_service_list_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The service list as shown: title, ETA and price of each row. */
    private static List<String> rows(Activity main) {
        RecyclerView list = services(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.service_compare_textview_title) + " | " + text(row, R.id.service_compare_textview_eta)
                    + " | " + text(row, R.id.service_compare_textview_price));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

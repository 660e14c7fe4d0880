package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J8-J14: booking a ride on MainActivity's RideSetupFragment, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7890);
        here.setLongitude(-122.4010);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RideSetupFragment setup = (RideSetupFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        for (int i = 0; i < 6; i++) {
            System.out.println("step " + i + " mapLoc=" + setup.mMapLoc + " latLng=" + setup.mLatLng
                    + " duration=" + ((TextView) main.findViewById(R.id.tv_ride_setup_driver_duration)).getText()
                    + " pickup=" + ((TextView) main.findViewById(R.id.tv_ride_setup_values_pickup_value)).getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Starts MainActivity under Robolectric once StandIn is running and the app config has arrived. It
 * checks that the main container holds RideSetupFragment with a map among its child fragments, and
 * that the toolbar exists. Along the way it prints the first screen's visible texts, depth first,
 * to standard output.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.lantara.android.shared.util.AppConfigHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts as Android starts it, against the API stand-in; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void standIn() {
        StandIn.start();
    }

    @Test
    public void startsOnRideSetupWithItsMap() {
        // Waits for the config before checking its link and starting the activity.
        StandIn.await(() -> AppConfigHelper.getAppConfig() != null);
        assertEquals("https://rides.example/how-it-works", AppConfigHelper.getAppConfig().getHowItWorks());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The container is polled because the fragment may not be in place yet when setupActivity
        // returns.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container) instanceof RideSetupFragment);
        RideSetupFragment setup = (RideSetupFragment) main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
        boolean map = false;
        for (android.support.v4.app.Fragment f : setup.getChildFragmentManager().getFragments()) {
            // The flag ends up true if any child fragment is a SupportMapFragment.
            map |= f instanceof SupportMapFragment;
        }
        assertTrue("map shown", map);

        StringBuilder screen = new StringBuilder("First screen (" + main.getClass().getSimpleName() + "):\n");
        print(main.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertNotNull(main.findViewById(R.id.tb_lantara));
    }

    private static void print(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, because its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with text are printed. Button is a TextView subclass, so buttons get the
        // [button] prefix and other texts get two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof android.widget.Button ? "[button] " : "  ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

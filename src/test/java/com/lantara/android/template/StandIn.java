package com.lantara.android.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.standin.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in once for the test JVM and points the app's URLs at it. Call start()
 * before the app is created (from @BeforeClass), so TemplateApp talks to the stand-in.
 */
public final class StandIn {

    /** The app's api_key resource, which the stand-in checks. */
    public static final String API_KEY = "dev-api-key";

    private static ApiServer sServer;

    public static synchronized ApiServer start() {
        // Only the first call creates and starts the server; synchronized so concurrent callers
        // share one instance and the properties are set once.
        if (sServer == null) {
            sServer = new ApiServer(API_KEY);
            String url = sServer.start(0);
            System.setProperty("lantara.api.url", url);
            System.setProperty("lantara.directions.url", url);
            // This URL alone gets a trailing slash; the other two take the bare base URL.
            System.setProperty("lyft.api.url", url + "/");
        }
        return sServer;
    }

    /** Runs the main looper until done holds, while the stand-in answers over HTTP. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives the server's HTTP threads time to answer between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // One last idle runs callbacks posted just before the 30 s deadline, so a late answer
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Sends one of the app's requests and waits for its answer; an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(BiFunction<Response.Listener<T>, Response.ErrorListener, Request<?>> build) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Both listeners write the same slot, so it ends up holding either the result or a
        // VolleyError; a null result counts as no answer and runs to the timeout.
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(build.apply(answer::set, answer::set));
        await(() -> answer.get() != null);
        if (answer.get() instanceof VolleyError) {
            VolleyError error = (VolleyError) answer.get();
            throw new AssertionError(error.networkResponse == null ? error.toString() : new String(error.networkResponse.data));
        }
        return (T) answer.get();
    }

    /** Signs a new rider up and keeps the session, as SignupActivity does. */
    public static void signUp(String job) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each signup a fresh address, so repeated calls with the same
        // job don't reuse an email.
        Session session = StandIn.<Session>call((ok, err) -> RequestHelper.getInstance(app).BuildEmailSignupRequest(
                job + "-" + System.nanoTime() + "@example.com", "secret-pass", "Pat", "Rider", "+14155550142", null, ok, err));
        SessionUtils.setAuthData(app, session);
        UserUtils.setUser(app, session.getUser());
    }
}

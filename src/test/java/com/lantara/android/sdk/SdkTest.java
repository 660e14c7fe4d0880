/*
 * Runs the sdk's account requests end to end against the API server that StandIn.start() brings
 * up. Each test builds a request through RequestHelper and queues it on VolleyHelper via send. It
 * then blocks in StandIn.await until the Answer listener pair records a value or an error. signup
 * makes a fresh user with a unique email, and later requests reuse its tokens. The tests check
 * issued tokens and their expiries, UTF-8 names, time formatting under an Arabic locale and a
 * non-UTC zone, parsed API errors and refresh-token rotation.
 */
package com.lantara.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.data.PagingParams;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.template.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

/** The sdk's account requests, sent through VolleyHelper to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * The one password every signup uses, so the login tests can sign back in with the same value.
     */
    private static final String PASSWORD = "correct-horse-1";

    @BeforeClass
    public static void standIn() {
        // Runs once before any test, since every test sends its requests to this server.
        StandIn.start();
    }

    @Test
    public void signupThenLoginGivesTheSessionWithTokensAndUser() {
        Session signedUp = signup();
        String email = signedUp.getUser().getEmail();

        long before = System.currentTimeMillis();
        // The same Answer is both the success and the error listener, so send returns as soon as
        // either one fires.
        Answer<Session> login = send(new Answer<Session>(), a ->
                sdk().BuildEmailLoginRequest(email, PASSWORD, null, a, a));
        Session session = login.value;
        assertNotNull(session.getToken());
        assertNotNull(session.getRefreshToken());
        // A login must issue an access token of its own, distinct from the one signup returned.
        assertNotEquals(signedUp.getToken(), session.getToken());
        // The expiries are UTC dates on the wire: one hour and 30 days from now.
        long hour = 60L * 60 * 1000;
        // The expiry minus the time read before the request must be one hour within 60000 ms
        // either way. For example, before = T and expires = T + 3,600,000 + 2,000 gives a
        // difference of 2,000, which passes.
        assertTrue(Math.abs(session.getExpires().getTime() - before - hour) < 60000);
        // 30 * 24 * hour = 2,592,000,000 ms. This stays in long arithmetic because hour is a long.
        assertTrue(Math.abs(session.getRefreshTokenExpires().getTime() - before - 30 * 24 * hour) < 60000);
        User user = session.getUser();
        assertEquals(signedUp.getUser().getId(), user.getId());
        // Bodies go out and come back as UTF-8.
        assertEquals("Zoë", user.getFirstName());
        assertEquals("Lovelace", user.getLastName());
        assertEquals("US", user.getPhoneCountryCode());

        // The access token opens the private profile.
        Answer<User> profile = send(new Answer<User>(), a ->
                sdk().BuildGetUserPrivateProfileRequest(session.getToken(), a, a));
        assertEquals(user.getId(), profile.value.getId());
        assertEquals(email, profile.value.getEmail());
    }

    @Test
    public void timesGoOutWithAsciiDigitsAndTheUtcTheyClaim() {
        // Both defaults are saved so the finally block can put them back. They are JVM-wide and
        // would otherwise leak into later tests.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // With an Arabic default locale and a New York zone, a time formatted with the defaults
        // could come out in other digits or at the wrong offset.
        Locale.setDefault(new Locale("ar"));
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // A quote for a ride set to start now: the server reads its start time.
            Session session = signup();
            Answer<List<ServiceLevel>> levels = send(new Answer<List<ServiceLevel>>(), a ->
                    sdk().BuildGetServiceLevelsRequest(session.getToken(), new double[] {37.7749, -122.4194}, true, a, a));
            TempRide ride = TempRide.CreateNewRide(null, new Date(), Arrays.asList(37.7749f, -122.4194f),
                    Arrays.asList(37.7849f, -122.4094f), "Here", "There", 1, levels.value.get(0), null);
            Answer<Quote> quote = send(new Answer<Quote>(), a -> sdk().BuildCreateQuoteRequest(session.getToken(), ride, a, a));
            // The quote only succeeds if the server could read the ride's start time, so no error
            // may come back.
            assertNull(quote.error);
            assertNotNull(quote.value.getId());

            // A paging start time is sent in UTC, as its 'Z' says.
            PagingParams paging = new PagingParams();
            paging.setStartTime(new Date(0));
            // Date(0) is the epoch. In UTC it reads 1970-01-01T00:00, with the colon
            // percent-encoded as %3A. Formatted in New York it would read 1969-12-31T19:00 and
            // fail this check.
            assertTrue(new UrlHelper(false).getDriverRides("d1", null, paging).endsWith("startTime=1970-01-01T00%3A00Z"));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aWrongPasswordYieldsTheParsedApiError() {
        String email = signup().getUser().getEmail();

        Answer<Session> login = send(new Answer<Session>(), a ->
                sdk().BuildEmailLoginRequest(email, "not-the-password", null, a, a));
        assertNull(login.value);
        LantaraError error = ErrorUtils.getLantaraError(login.error);
        // The 401-free error body is parsed by ErrorUtils into a LantaraError carrying the
        // server's own status and message.
        assertEquals(1003, error.getStatus());
        assertEquals("The email or password is incorrect", error.getError());
    }

    @Test
    public void theRefreshTokenBuysANewAccessToken() {
        Session old = signup();

        Answer<Session> refresh = send(new Answer<Session>(), a ->
                sdk().BuildCreateSessionRequest(old.getRefreshToken(), a, a));
        Session session = refresh.value;
        // A refresh rotates both tokens, not just the access token.
        assertNotEquals(old.getToken(), session.getToken());
        assertNotEquals(old.getRefreshToken(), session.getRefreshToken());
        assertEquals(old.getUser().getId(), session.getUser().getId());

        Answer<User> fresh = send(new Answer<User>(), a ->
                sdk().BuildGetUserPrivateProfileRequest(session.getToken(), a, a));
        assertEquals(old.getUser().getId(), fresh.value.getId());
        // The old access token ended with the refresh: a 401 that carries the API's error.
        Answer<User> stale = send(new Answer<User>(), a ->
                sdk().BuildGetUserPrivateProfileRequest(old.getToken(), a, a));
        // Volley reports a 401 answer as AuthFailureError, and its network response still carries
        // the API's error body for ErrorUtils.
        assertTrue(stale.error instanceof AuthFailureError);
        assertEquals(1001, ErrorUtils.getLantaraError(stale.error).getStatus());
    }

    /** Signs a new user up, as SignupActivity does. */
    private static Session signup() {
        // nanoTime makes each email unique, so repeated signups against the same server run never
        // collide.
        String email = "i3-" + System.nanoTime() + "@example.com";
        Answer<Session> signup = send(new Answer<Session>(), a -> sdk().BuildEmailSignupRequest(
                email, PASSWORD, "Zoë", "Lovelace", "+14155550123", null, a, a));
        assertEquals(email, signup.value.getUser().getEmail());
        return signup.value;
    }

    private static RequestHelper sdk() {
        // Robolectric's application is the context that RequestHelper and VolleyHelper are keyed
        // on.
        return RequestHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Queues the request built for the answer and waits until the stand-in's answer arrives. */
    private static <T> Answer<T> send(Answer<T> answer, Function<Answer<T>, Request<?>> build) {
        // The request is built with the answer as both listeners before it is queued.
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(build.apply(answer));
        // Polls until one of the answer's listeners has set done.
        StandIn.await(() -> answer.done);
        return answer;
    }

    /** The listener pair of one request: what it answered, or its error. */
    private static final class Answer<T> implements Response.Listener<T>, Response.ErrorListener {
        /**
         * On success value is set and error stays null; on failure it is the other way round, so
         * tests can assert on either.
         */
        T value;
        VolleyError error;
        boolean done;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }
    }
}

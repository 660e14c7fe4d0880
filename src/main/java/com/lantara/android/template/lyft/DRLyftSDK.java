/*
 * Gives the app access to Lyft: it builds a public API client from a client id and token, sets up
 * a Retrofit service whose requests pass through an AuthorizationInterceptor made from the client
 * id and secret, opens the Lyft app for a ride, and requests a client-credentials access token.
 * The service sits in one static field shared by every caller. initialize must run before
 * getInstance or refreshClientToken, or getInstance throws. Retrofit callbacks run on the main
 * thread.
 */
package com.lantara.android.template.lyft;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lantara.android.template.model.DetailedService;
import com.google.android.gms.maps.model.LatLng;
import com.lyft.deeplink.DeepLink;
import com.lyft.deeplink.DeepLinkParams;
import com.lyft.networking.ApiConfig;
import com.lyft.networking.LyftApiFactory;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DRLyftSDK {
	private static final String LYFT_API = "https://api.lyft.com/";

	//***********
	// Variables
	//***********

	private static LyftService lyftService;

	//***********************
	// Interface Declarations
	//***********************

	public interface TokenRefreshedCallback {
		void	onTokenRefreshFailed	();
		void	onTokenRefreshed		(String token);
	}

	//**********************
	// Static Initialization
	//**********************

	public static LyftPublicApi createPublicApi(String clientID, String clientToken) {
		ApiConfig config = new ApiConfig.Builder()
			.setClientId(clientID)
			.setClientToken(clientToken)
			.build();

		return new LyftApiFactory(config).getLyftPublicApi();
	}

	public static void initialize(String clientID, String clientSecret) {
		OkHttpClient client = new OkHttpClient.Builder()
		.addNetworkInterceptor(new AuthorizationInterceptor(clientID, clientSecret))
		.build();

		// The base URL comes from the system property "lyft.api.url" when it is set, and from
		// LYFT_API otherwise.
		lyftService = new Retrofit.Builder()
			.baseUrl(System.getProperty("lyft.api.url", LYFT_API))
			.client(client)
			// On the main thread, as Retrofit answers on Android, on any host.
			.callbackExecutor(new Handler(Looper.getMainLooper())::post)
			.addConverterFactory(GsonConverterFactory.create())
			.build()
			.create(LyftService.class);
	}

	public static LyftService getInstance() {
		if (lyftService != null) {
			return lyftService;
		}

		// Reached whenever initialize has not yet run in this process.
		throw new LyftSDKNotInitializedException("The Lyft SDK was not initialized!");
	}

	/**
	 * The ride type comes from the DetailedService, and both points go in as raw latitude and
	 * longitude; start, end and ridetype must be non-null.
	 */
	public static void scheduleRide(Context context, String clientID, LatLng start, LatLng end, DetailedService ridetype) {
		DeepLinkParams params = new DeepLinkParams.Builder()
			.setClientId(clientID)
			.setRideType(ridetype.getType())
			.setPickupLocation(start.latitude, start.longitude)
			.setDropoffLocation(end.latitude, end.longitude)
			.build();
		DeepLink.launchLyftApp(context, params);
	}

	public static void refreshClientToken(final TokenRefreshedCallback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("grant_type", "client_credentials");
			object.put("scope", "public");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The body sent is {"grant_type":"client_credentials","scope":"public"}.
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), object.toString());
		Call<ResponseBody> call = getInstance().getAccessToken(body);
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// A non-2xx status reports failure and skips parsing.
				if (!response.isSuccessful()) {
					callback.onTokenRefreshFailed();
					return;
				}

				ResponseBody body = response.body();
				JSONObject jsonObject = null;
				try {
					// If reading or parsing fails, jsonObject stays null and the callback below
					// still gets onTokenRefreshed with a null token.
					jsonObject = new JSONObject(body.string());
				} catch (JSONException | IOException e) {
					e.printStackTrace();
				}

				String token = null;
				if (jsonObject != null) {
					try {
						// A missing "access_token" key throws JSONException and leaves token null,
						// so callers of onTokenRefreshed must handle null.
						token = (String) jsonObject.get("access_token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				callback.onTokenRefreshed(token);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// Network or transport errors end here, not in onResponse.
				callback.onTokenRefreshFailed();
			}
		});
	}
}

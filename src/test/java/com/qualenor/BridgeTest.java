/*
 * Robolectric tests that call BelotActivity's page bridge (the jsUIMan from Launcher.page) and its
 * WebView clients directly, then read what the activity left behind: preferences, requested
 * orientation, started intents, toasts and the WebView's last loaded URL. Each test launches the
 * activity against the local card server, so the main page has loaded before the bridge is used.
 * Calls back into the page show up as "javascript:" URLs, which is how effects meant for the page
 * are checked.
 */
package com.qualenor;

import static com.qualenor.Launcher.launch;
import static com.qualenor.Launcher.page;
import static com.qualenor.Launcher.pageUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * startServer builds a server only when none is held, so running it before every test reuses a
	 * live one rather than binding the port twice.
	 */
	@Before
	public void startServer() throws IOException {
		Launcher.startServer();
	}

	@Test
	public void userDataAndLocalValuesAreStoredAndBackGoesToThePageWhileLoggedIn() {
		BelotActivity activity = launch(null).get();
		page(activity).storeLocalValue("deck", "classic");
		assertEquals("classic", page(activity).retrieveLocalValue("deck"));
		// A key that was never stored reads back as an empty string, not null.
		assertEquals("", page(activity).retrieveLocalValue("never"));
		// LanguageId arrives upper case and is stored lower case, so "EN" becomes "en".
		page(activity).updateUser("{\"LanguageId\":\"EN\",\"EMail\":\"ana@mail.example\",\"Id\":\"42\"}");
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals("en", prefs.getString(BelotActivity.USER_LANG, null));
		assertEquals("ana@mail.example", prefs.getString(BelotActivity.USER_EMAIL, null));
		assertEquals("42", prefs.getString(BelotActivity.USER_ID, null));
		// While a user is set, back is handed to the page's androidBackPressed() and the activity
		// stays open.
		activity.onBackPressed();
		assertEquals("javascript:androidBackPressed()", pageUrl(activity));
		assertFalse(activity.isFinishing());
		// The string "null" clears the user, after which back finishes the activity.
		page(activity).updateUser("null");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void portraitOnlyOnSmallScreens() {
		// On the default screen a portrait request is honoured.
		BelotActivity small = launch(null).get();
		page(small).setOrientation("portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, small.getRequestedOrientation());
		// New qualifiers affect only activities built afterwards, hence the second launch; on this
		// wide screen portrait leaves the orientation unspecified, while landscape is still
		// applied.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		BelotActivity large = launch(null).get();
		page(large).setOrientation("portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, large.getRequestedOrientation());
		page(large).setOrientation("landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, large.getRequestedOrientation());
	}

	@Test
	public void smsPaymentOpensTheSmsAppAndWaitsForConfirmation() {
		// The controller is kept so the activity can be paused and resumed once the SMS app has
		// opened.
		ActivityController<BelotActivity> controller = launch(null);
		BelotActivity activity = controller.get();
		jsUIMan page = page(activity);
		// Each product in the array comes back keyed by its id with the SMS option, and "null" in
		// gives "null" out.
		assertEquals("{\"p1\":{\"Option\":\"SMS\"}}", page.validProducts("[{\"id\":\"p1\"}]"));
		assertEquals("null", page.validProducts("null"));
		// The phone number and code are trimmed before they become the intent's address and
		// sms_body extras.
		page.buyProduct("p1", "SMS", "{\"PhoneNumber\":\" 1234 \",\"BoundCode\":\" X1 \"}");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("1234", sms.getStringExtra("address"));
		assertEquals("X1", sms.getStringExtra("sms_body"));
		// Returning from the pause while an SMS payment is pending shows the
		// waiting-for-confirmation toast.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.waitingConfirm), ShadowToast.getTextOfLatestToast());
		// Malformed JSON starts no activity.
		page.buyProduct("p1", "SMS", "{PhoneNumber");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mobileCapabilitiesDescribeTheSim() throws JSONException {
		BelotActivity activity = launch(null).get();
		// The shadow sets what the SIM reports before mobileCapabilities reads it.
		ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
		// The operator is split after three digits: "28401" gives country code "284" and network
		// code "01".
		sim.setSimOperator("28401");
		sim.setSimOperatorName("Carrier");
		sim.setSimCountryIso("bg");
		sim.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		JSONObject capabilities = new JSONObject(page(activity).mobileCapabilities());
		assertEquals("bg", capabilities.getString("countryCode"));
		assertEquals("Carrier", capabilities.getString("carrierName"));
		assertEquals("284", capabilities.getString("mobileCountryCode"));
		assertEquals("01", capabilities.getString("mobileNetworkCode"));
		assertTrue(capabilities.getBoolean("canSendSMS"));
		// With an empty operator the country code comes out empty, and canSendSMS still stays
		// true.
		sim.setSimOperator("");
		capabilities = new JSONObject(page(activity).mobileCapabilities());
		assertEquals("", capabilities.getString("mobileCountryCode"));
		assertTrue(capabilities.getBoolean("canSendSMS"));
	}

	@Test
	public void pageHearsOfPausesAndAStoppedAppDropsItsPage() {
		ActivityController<BelotActivity> controller = launch(null);
		BelotActivity activity = controller.get();
		// A pause tells the page PhoneState.Start, and a resume tells it PhoneState.End.
		controller.pause();
		assertEquals("javascript:PlayerInterface.Phone(null, Structures.PhoneState.Start)", pageUrl(activity));
		controller.resume();
		assertEquals("javascript:PlayerInterface.Phone(null, Structures.PhoneState.End)", pageUrl(activity));
		controller.pause().stop();
		// Five minutes of looper time after the stop is enough for the activity to drop its
		// WebView to null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertNull(activity.mWebView);
		// A restart builds the page again and loads belot.html in the default language bg.
		controller.restart();
		assertTrue(pageUrl(activity).contains("/belot.html?languageId=bg&"));
	}

	@Test
	public void fileLinksStayAndOthersOpenOutside() {
		BelotActivity activity = launch(null).get();
		// The WebViewClient is the app's jsWebClient, so its URL decision can be called without a
		// page.
		jsWebClient client = (jsWebClient) shadowOf(activity.mWebView).getWebViewClient();
		// A file URL returns false, so the WebView loads it itself and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, "file:///android_asset/rules.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// An http URL goes to an ACTION_VIEW intent, and true keeps the WebView from loading it.
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "http://www.cardgames.example/rules"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.cardgames.example/rules"), view.getData());
		// From here on, starting an activity that nothing handles throws, so returning true for a
		// market URL shows that the client copes with a missing handler.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "market://details?id=com.example"));
	}
}

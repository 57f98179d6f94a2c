/*
 * Robolectric tests of what BelotActivity does for the page beyond plain bridge calls: sign-in
 * results, the photo chooser, the ad's share of the screen and sound playback. Each test launches
 * the activity against the local card server. It then feeds results in through onActivityResult or
 * jsUIMan calls and reads the effect from the last JavaScript URL, the WebView's layout params or
 * Robolectric's shadow media players.
 */
package com.qualenor;

import static com.qualenor.Launcher.launch;
import static com.qualenor.Launcher.page;
import static com.qualenor.Launcher.pageUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
	@Before
	public void startServer() throws IOException {
		Launcher.startServer();
	}

	@Test
	public void facebookLoginResultReachesThePage() {
		BelotActivity activity = launch(null).get();
		// facebookLogin starts the sign-in for a result, and its request code is reused below for
		// all three outcomes.
		page(activity).facebookLogin();
		int login = shadowOf(activity).getNextStartedActivityForResult().requestCode;
		// An OK result with a token passes the token to the page's login call.
		activity.onActivityResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "T0K"));
		assertEquals("javascript:AuthenticationInterface.LoginWithFacebookAccessToken(Authentication.LoginFinished, 'T0K', true);",
				pageUrl(activity));
		// A cancel logs the page out.
		activity.onActivityResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:Authentication.PerformLogout()", pageUrl(activity));
		// Any other result shows the localized sign-in failure message on the page.
		activity.onActivityResult(login, Activity.RESULT_FIRST_USER, null);
		assertEquals("javascript:Authentication.showLoginError('" + activity.getString(R.string.fbloginFailed) + "')",
				pageUrl(activity));
	}

	@Test
	public void pickedPhotoGoesToThePage() {
		BelotActivity activity = launch(null).get();
		// The given::add callback records each array that would be handed back to the page, in
		// order.
		WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();
		List<Uri[]> given = new ArrayList<>();
		// true tells the WebView that the app handles the chooser itself.
		assertTrue(chrome.onShowFileChooser(activity.mWebView, given::add, null));
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser wraps an image GET_CONTENT pick and offers the camera as an initial intent
		// that writes to the activity's photo file.
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = Uri.fromFile(activity.getPhotoFile());
		assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Uri picked = Uri.parse("content://media/external/images/media/7");
		activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
		chrome.onShowFileChooser(activity.mWebView, given::add, null);
		// An OK result without data means the camera wrote the photo file, so the page gets that
		// file's URI.
		activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
		chrome.onShowFileChooser(activity.mWebView, given::add, null);
		// A cancel hands back null.
		activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
		// Three chooser calls give three answers in order: the picked URI, the photo URI and null.
		assertArrayEquals(new Object[] {new Uri[] {picked}, new Uri[] {photo}, null}, given.toArray());
		// With every chooser callback already answered, a further result goes to
		// androidSetImageUri with the URI's path, its apostrophe escaped for the JavaScript
		// string.
		activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://downloads/Ana's.jpg")));
		assertEquals("javascript:androidSetImageUri('/Ana\\'s.jpg')", pageUrl(activity));
	}

	@Test
	public void adSharesTheScreenOnlyWhileShown() {
		BelotActivity activity = launch(null).get();
		// The ad's load callback is posted on the main looper that launch already idled, so
		// mAdLoaded is set.
		assertTrue(activity.mAdLoaded);
		// showAds gives the WebView height 0 and weight 1, so it fills whatever the ad leaves.
		// hideAds restores MATCH_PARENT with weight 0.
		page(activity).showAds();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activity.mWebView.getLayoutParams();
		assertEquals(0, params.height);
		assertEquals(1, params.weight, 0);
		page(activity).hideAds();
		params = (LinearLayout.LayoutParams) activity.mWebView.getLayoutParams();
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.height);
		assertEquals(0, params.weight, 0);
	}

	@Test
	public void soundsPlayTheirSlotUnlessMuted() {
		BelotActivity activity = launch(null).get();
		Uri effects = Uri.parse("android.resource://com.qualenor/raw/effects");
		// The effects resource is registered as 22000 ms long with no preparation delay, so the
		// shadow player can prepare and seek at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, effects), new MediaInfo(22000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Players are collected in creation order: index 0 plays effects and index 1 plays the
		// voice.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		jsUIMan page = page(activity);
		page.prepareEffects();
		// "shuffle" seeks to 4000 ms and plays, then pauses 1600 ms later at 5600 ms.
		page.makeSound("shuffle");
		MediaPlayer player = players.get(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertEquals(5600, player.getCurrentPosition());
		page.toggleMute();
		assertTrue(page.isMuted());
		// While muted, "card" leaves the player paused.
		page.makeSound("card");
		assertEquals(State.PAUSED, shadowOf(player).getState());
		page.toggleMute();
		// prepareVoices creates a second player, and "kontra" on the "effects" voice seeks to
		// 12000 ms.
		page.prepareVoices(new String[] {"effects"});
		page.makeSound("kontra", "effects");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12000, players.get(1).getCurrentPosition());
		assertTrue(players.get(1).isPlaying());
		// "card" starts 1000 ms into shuffle's 1600 ms slot, and the player still plays at 2000
		// ms, past shuffle's end.
		page.makeSound("shuffle");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		page.makeSound("card");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(player.isPlaying());
	}
}

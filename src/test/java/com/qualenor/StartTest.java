/*
 * Robolectric tests of BelotActivity's start. It asks the card server for app info, downloads the
 * UI bundle into its UI dir when the bundle is newer, keeps the bundle time in preferences and
 * loads belot.html with languageId and server in the query. Each case sets up the server
 * differently: stopped, the local card server, or a raw HttpServer that cuts the bundle short.
 * Activation links and the choice of language are checked as well.
 */
package com.qualenor;

import static com.qualenor.Launcher.loopUntil;
import static com.qualenor.Launcher.page;
import static com.qualenor.Launcher.pageUrl;
import static com.qualenor.Launcher.launch;
import static com.qualenor.Launcher.sLabel;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void unreachableServerShowsDownloadError() {
		// With no server, the connection fails, so the label shows the download error and no page
		// is loaded.
		Launcher.stopServer();
		BelotActivity activity = launch(null).get();
		assertEquals(activity.getString(R.string.downloadError), sLabel.getText().toString());
		assertNull(pageUrl(activity));
	}

	@Test
	public void firstStartDownloadsTheBundleAndShowsTheMainPage() throws IOException {
		Launcher.startServer();
		BelotActivity activity = launch(null).get();
		// sLabel still holds the downloading text after the main page has taken the screen.
		assertEquals(activity.getString(R.string.downloadString), sLabel.getText().toString());
		assertTrue(new File(activity.getUIDir(), "styles/belot.css").isFile());
		assertEquals("file://" + activity.getUIDir() + "/belot.html?languageId=bg&server=" + Communicator.SERVER,
				pageUrl(activity));
	}

	@Test
	public void cutDownloadIsNotMarkedDone() throws IOException {
		Launcher.stopServer();
		// It listens on the card server's port, so the activity talks to this server instead.
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Communicator.SERVER).getPort()), 0);
		byte[] info = "<AppInfo><Time>7</Time><Language id=\"bg\" name=\"bg\"/></AppInfo>".getBytes(UTF_8);
		// The bundle is an 8-byte bundle time, then for each file a 4-byte name length, the name,
		// an 8-byte time, a 4-byte content length and the content. Here the content length says
		// 100 while only 5 bytes follow, so the download ends early.
		byte[] bundle = ByteBuffer.allocate(8 + 4 + 10 + 8 + 4 + 5).order(ByteOrder.LITTLE_ENDIAN)
				.putLong(7).putInt(10).put("belot.html".getBytes(UTF_8)).putLong(7).putInt(100).put("<html".getBytes(UTF_8)).array();
		cut.createContext("/AppInfo.aspx", exchange -> reply(exchange, info));
		cut.createContext("/GetUIBundle.aspx", exchange -> reply(exchange, bundle));
		cut.start();
		try {
			BelotActivity activity = launch(null).get();
			// A page is still loaded, but no bundle time is saved, so the cut bundle is not taken
			// as current.
			assertNotNull(pageUrl(activity));
			assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString(BelotActivity.BUNDLE_TIME, null));
		} finally {
			cut.stop(0);
		}
	}

	// A body that ends where the server stops sending, as when the connection drops
	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		// A length of 0 makes HttpServer send chunked, so no announced length gives away the short
		// body.
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Test
	public void upToDateBundleIsNotDownloadedAgain() throws IOException {
		Launcher.startServer();
		File page = new File(launch(null).get().getUIDir(), "belot.html");
		// belot.html is deleted after a first full start.
		assertTrue(page.delete());
		// The second start still loads the page, the label stays empty and the file is not written
		// again, because the stored bundle time meant nothing was downloaded.
		assertTrue(pageUrl(launch(null).get()).contains("belot.html?languageId=bg&"));
		assertEquals("", sLabel.getText().toString());
		assertFalse(page.exists());
	}

	@Test
	public void activationLinkReachesThePage() throws IOException {
		Launcher.startServer();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cardgames.example/activate?ActivationCode=X"));
		// The ActivationCode from a VIEW link is appended to the page URL.
		assertTrue(pageUrl(launch(link).get()).endsWith("&ActivationCode=X"));
		link.setData(Uri.parse("http://www.cardgames.example/activate?ActivationCode=AB%2BC%3D"));
		// A percent-encoded code is passed on still encoded.
		assertTrue(pageUrl(launch(link).get()).endsWith("&ActivationCode=AB%2BC%3D"));
	}

	@Test
	public void languageChangeFetchesTheNewLanguage() throws IOException {
		Launcher.startServer();
		BelotActivity activity = launch(null).get();
		jsUIMan page = page(activity);
		// With the user's language now en, resetLanguage shows the language toast and the page
		// reloads with languageId=en.
		page.updateUser("{\"LanguageId\":\"EN\"}");
		page.resetLanguage();
		assertEquals(activity.getString(R.string.languageMessage), ShadowToast.getTextOfLatestToast());
		loopUntil(() -> pageUrl(activity).contains("languageId=en"));
		assertTrue(pageUrl(activity).contains("belot.html?languageId=en&"));
		File ui = activity.getUIDir();
		// The downloaded belot.html is now the en one.
		assertTrue(new String(Files.readAllBytes(new File(ui, "belot.html").toPath())).contains("lang=\"en\""));
		assertEquals(Files.readAllLines(Paths.get("stubs/server/ui/bg/styles/belot.css")),
				Files.readAllLines(new File(ui, "styles/belot.css").toPath()));
	}

	@Test
	public void languageIsTheUsersElseTheDevicesWhenOfferedElseBulgarian() {
		Launcher.stopServer();
		// setup() runs the whole start without waiting for a page, and chooseLanguage is then
		// called directly.
		BelotActivity activity = Robolectric.buildActivity(BelotActivity.class).setup().get();
		Locale.setDefault(Locale.ENGLISH);
		// An English device gets en when it is offered, and otherwise bg.
		assertEquals("en", activity.chooseLanguage(new HashSet<>(Arrays.asList("bg", "en"))));
		assertEquals("bg", activity.chooseLanguage(new HashSet<>(Arrays.asList("bg", "de"))));
		// The user's language wins, here de, even though it is not among the offered ones.
		activity.updateUserData("{\"LanguageId\":\"DE\"}");
		assertEquals("de", activity.chooseLanguage(new HashSet<>(Arrays.asList("bg", "en"))));
	}
}

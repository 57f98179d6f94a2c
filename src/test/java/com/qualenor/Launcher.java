package com.qualenor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cardserver.CardServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start command (README): Robolectric is the host. Starts the card server stand-in at the address that
// qualenor.server gives, launches BelotActivity, runs its looper until the main page has loaded or the label
// shows an error, and prints what the screen holds and the files that arrived in the UI dir.
// Its name keeps it out of the default test run; the tests share its helpers.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static CardServer sServer;

	public static void startServer() throws IOException {
		if (sServer == null)
			sServer = new CardServer(Paths.get("stubs/server/ui"), URI.create(Communicator.SERVER).getPort());
	}

	public static void stopServer() {
		if (sServer != null)
			sServer.stop();
		sServer = null;
	}

	// Runs the main looper until done holds, ten seconds at most
	public static void loopUntil(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static String pageUrl(BelotActivity activity) {
		return activity.mWebView != null ? shadowOf(activity.mWebView).getLastLoadedUrl() : null;
	}

	// The bridge that BelotActivity registers for the page as UIMan
	public static jsUIMan page(BelotActivity activity) {
		return (jsUIMan) shadowOf(activity.mWebView).getJavascriptInterface("UIMan");
	}

	// The last launch's label, kept after the main page took the screen
	public static TextView sLabel;

	// Starts BelotActivity as Android does and runs it until the main page has loaded or the label shows an error
	public static ActivityController<BelotActivity> launch(Intent intent) {
		ActivityController<BelotActivity> controller = Robolectric.buildActivity(BelotActivity.class, intent).create();
		BelotActivity activity = controller.get();
		TextView label = sLabel = activity.findViewById(R.id.loadLabel);
		String error = activity.getString(R.string.downloadError);
		controller.start().postCreate(null).resume().visible();
		loopUntil(() -> pageUrl(activity) != null || error.contentEquals(label.getText()));
		return controller;
	}

	@Test
	public void start() throws IOException {
		startServer();
		BelotActivity activity = launch(null).get();
		if (pageUrl(activity) != null)
			System.out.println("Main page: " + pageUrl(activity));
		else
			System.out.println("Label: " + sLabel.getText());
		try (Stream<Path> files = Files.walk(activity.getUIDir().toPath())) {
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("UI file: " + file));
		}
	}
}

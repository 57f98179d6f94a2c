package com.qualenor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void unreachableServerShowsDownloadError() throws InterruptedException {
		BelotActivity activity = Robolectric.buildActivity(BelotActivity.class).setup().get();
		TextView label = activity.findViewById(R.id.loadLabel);
		String error = activity.getString(R.string.downloadError);
		for (int i = 0; i < 500 && !error.contentEquals(label.getText()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(error, label.getText().toString());
	}
}

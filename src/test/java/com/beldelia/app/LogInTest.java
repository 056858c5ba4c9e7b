package com.beldelia.app;

import android.app.Activity;
import android.widget.TextView;

import com.beldelia.app.w2t.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LogInTest extends ServerTestBase {

	@Test
	public void freshStartShowsLogInForm() throws Exception {
		final Activity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.tvWelcomeMessage) != null);
		assertEquals(activity.getString(R.string.welcome_message), text(activity, R.id.tvWelcomeMessage));
		assertEquals("Version 1.0", text(activity, R.id.tvVersion));
		assertEquals(host, text(activity, R.id.tvErrorMessage));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

package com.beldelia.app;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldelia.app.w2t.LogInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher would, under Robolectric: mvn -q test -Dtest=Launch -Dhost=URL.
 * Stores HOST as the settings screen would, starts LogInActivity and prints the shown screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Without -Dhost, whatever HOST is already stored is left as it is.
		String host = System.getProperty("host");
		if (host != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.edit().putString("HOST", host).commit();
		// Launch does not extend ServerTestBase, so no test trust store is set up, and an HTTPS
		// host must be trusted by the JVM itself.
		final Activity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		// Ends once the form is shown or the activity is closing, and fails after 15 seconds.
		ServerTestBase.waitFor(() -> activity.findViewById(R.id.btnLogin) != null || activity.isFinishing());
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the views depth-first. Buttons and edit boxes are TextViews too, so their texts are
	 * printed as well.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Stand-in for the v7 support library's ActionBarActivity, which no registry here serves:
 * a plain platform Activity whose support action bar wraps the platform one.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	public ActionBar getSupportActionBar() {
		return getActionBar() == null ? null : new ActionBar(getActionBar());
	}
}

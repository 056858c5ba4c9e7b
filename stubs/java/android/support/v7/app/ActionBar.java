/*
 * Stand-in for the v7 support library's ActionBar: hands each call on to the platform
 * android.app.ActionBar, which does the work. Only the members the app calls.
 */
package android.support.v7.app;

public class ActionBar {
	public static final int DISPLAY_USE_LOGO = android.app.ActionBar.DISPLAY_USE_LOGO;
	public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
	public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;
	public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayOptions(int options) {
		actionBar.setDisplayOptions(options);
	}

	public void setLogo(int resId) {
		actionBar.setLogo(resId);
	}

	public void show() {
		actionBar.show();
	}

	public void hide() {
		actionBar.hide();
	}
}

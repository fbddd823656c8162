/*
 * Shared base for the app's screens. It sets up system bar tinting in onCreate, exposes the
 * toolbar fields that subclasses fill in, and adds helpers for API-level checks, screen and bar
 * heights, and mapping a number to a navigation icon state. Its finish override gives every
 * subclass the same closing slide animation.
 */
package com.dornetix.footPoint.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.dornetix.footPoint.R;

public class BaseActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	protected TextView toolbarTitle;
	/**
	 * Read once per instance and compared against 19 and 21, the KitKat and Lollipop API levels.
	 */
	protected final int sdkVersion = Build.VERSION.SDK_INT;
	protected final int kitKatSdk = 19;
	protected final int lollipopSdk = 21;
	com.readystatesoftware.systembartint.SystemBarTintManager systemBarTint;

	/**
	 * Maps 0 to BURGER, 1 to ARROW, 2 to X and 3 to CHECK; any other value, such as -1 or 4, falls
	 * back to BURGER.
	 */
	protected com.balysv.materialmenu.MaterialMenuDrawable.IconState navigationIconFor(int resId) {
		com.balysv.materialmenu.MaterialMenuDrawable.IconState navigationIcon = null;
		switch (resId) {
		case 0:
			navigationIcon = com.balysv.materialmenu.MaterialMenuDrawable.IconState.BURGER;
			break;
		case 1:
			navigationIcon = com.balysv.materialmenu.MaterialMenuDrawable.IconState.ARROW;
			break;
		case 2:
			navigationIcon = com.balysv.materialmenu.MaterialMenuDrawable.IconState.X;
			break;
		case 3:
			navigationIcon = com.balysv.materialmenu.MaterialMenuDrawable.IconState.CHECK;
			break;
		default:
			navigationIcon = com.balysv.materialmenu.MaterialMenuDrawable.IconState.BURGER;

		}
		return navigationIcon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		systemBarTint = new com.readystatesoftware.systembartint.SystemBarTintManager(this);

		// Tinting is switched on only for API 19 and 20, and the navigation bar is tinted only
		// when the device has no hardware back or menu key; the tint color is set on every
		// version.
		if (isKitKat()) {

			systemBarTint.setStatusBarTintEnabled(true);

			if (hasSoftNavigationBar()) {

				systemBarTint.setNavigationBarTintEnabled(true);
			} else {

				systemBarTint.setNavigationBarTintEnabled(false);
			}
		}
		systemBarTint.setTintColor(getResources().getColor(R.color.dark_primary_color));

	}

	/**
	 * 以 toolbar 作為 ActionBar。
	 */
	protected void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	// true on API 19 and 20 only
	protected boolean isKitKat() {
		return sdkVersion >= kitKatSdk && lollipopSdk > sdkVersion;
	}

	protected int getScreenHeight() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.heightPixels;
	}

	protected int getStatusBarHeight() {
		int result = 0;
		// Looks up the framework's dimension by name; valid resource ids are positive, so 0 means
		// not found, and the method then returns 0.
		int resId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resId > 0) {
			result = getResources().getDimensionPixelSize(resId);
		}
		return result;
	}

	protected int getNavigationBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier(
				"navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	protected boolean hasSoftNavigationBar() {
		boolean hasPermanentMenuKey = ViewConfiguration.get(this)
				.hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_BACK);
		// A device counts as having a soft bar if it lacks both a back key and a permanent menu
		// key.
		return !hasBackKey && !hasPermanentMenuKey;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void finish() {
		super.finish();

	    // Runs right after super.finish() so the closing screen slides out while the screen
	    // beneath it uses no_anim.
	    overridePendingTransition(R.anim.no_anim, R.anim.activity_slide_out);
	}
}

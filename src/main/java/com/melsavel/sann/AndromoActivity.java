/*
 * Base screen that sets its content through the subclass's setContentLayout during onCreate and
 * colours it with the theme's colorPrimary in onPostCreate. Subclasses supply the class names,
 * type, title and ad choice.
 */
package com.melsavel.sann;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: each screen names its layout, title and type, and takes its
 * colours once its own onCreate has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether ads show, worked out once per screen class.
	 */
	static class AdsState {
		boolean initialized;
		boolean showAds;
	}

	public abstract String[] getActivityClassNames();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean isAdEnabled();

	protected abstract void setContentLayout();

	/**
	 * -1 keeps the current colour.
	 */
	protected abstract void applyColors(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the layout is in place before the subclass's own onCreate
		// code looks up views.
		setContentLayout();
	}

	/**
	 * Runs after the subclass's onCreate, so views it inflates there get the colours too.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
		// The inflater is not used; the default menu handling decides the result.
		return super.onCreateOptionsMenu(menu);
	}
}

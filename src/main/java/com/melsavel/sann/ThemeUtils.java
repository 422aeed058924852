/*
 * Resolves theme attributes with Theme.resolveAttribute and reference following on, so an
 * attribute may yield a colour literal or a resource id. Each helper returns 0, or the caller's
 * default, when the theme gives neither.
 */
package com.melsavel.sann;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour the theme gives the attribute, or 0 when it gives none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A literal colour such as #ff0000 arrives as one of the colour int types with its ARGB
		// value in data. Otherwise a colour resource id is looked up through ContextCompat.
		if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
			return value.data;
		}
		return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/**
	 * The resource the theme's attribute points at, or 0.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getPrimaryTextColor(Context context) {
		return getTextColor(context, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Context context, int defaultColor) {
		return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/**
	 * Checks the resource first, so a colour state list yields its default colour, the one used
	 * when no state matches. Only a literal colour falls back to data.
	 */
	private static int getTextColor(Context context, int attr, int defaultColor) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			if (value.resourceId != 0) {
				ColorStateList colors = ContextCompat.getColorStateList(context, value.resourceId);
				if (colors != null) {
					return colors.getDefaultColor();
				}
			} else if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
				return value.data;
			}
		}
		return defaultColor;
	}
}

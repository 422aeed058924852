/*
 * Builds AspectRatioImageView from an attribute set, gives it a 400 by 200 drawable (a 2:1 ratio)
 * and checks the measured size under various MeasureSpecs. The view is measured directly, without
 * a layout pass. Only the last test first places it under parents, one of which carries the id its
 * ratioParentId names.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sizing from a 400x200 drawable under each attribute combination.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * One set-up activity supplies the context and, in the last test, the window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String adjust, String widthRatio) {
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjustDimensions, adjust);
		if (widthRatio != null) {
			attributes.addAttribute(R.attr.ratioParentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
		}
		AttributeSet set = attributes.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(400, 200);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
	}

	@Test
	public void widthOnlySetsTheHeightAndHeightOnlyTheWidth() {
		AspectRatioImageView width = view("width", null);
		// Exact width 300 with a free height: 300 / 2 gives the asserted height of 150.
		measure(width, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null);
		// Exact height 100: 100 * 2 gives a width of 200.
		measure(height, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());
	}

	@Test
	public void bothFitTheImageInsideTheBounds() {
		AspectRatioImageView both = view("width|height", null);
		// Both bounds are at most 300; the 2:1 image fits at 300 wide, so a height of 150 leaves
		// vertical room unused.
		measure(both, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// A scroll container leaves the height unspecified: only the width bounds the image.
		measure(both, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void theNamedAncestorCapsTheBounds() {
		AspectRatioImageView capped = view("width|height", "0.5");
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor is 600 wide, and widthRatio 0.5 caps the width at 600 * 0.5 = 300, so the
		// 1000 AT_MOST spec yields 300 by 150.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(capped);
		measure(capped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, capped.getMeasuredWidth());
		assertEquals(150, capped.getMeasuredHeight());

		// In a window with no such ancestor the bounds stay as the specs give them.
		AspectRatioImageView uncapped = view("width|height", "0.5");
		// The activity's window has no parent with R.id.recycler, so 1000 stays the bound and the
		// height is 1000 / 2 = 500.
		activity.setContentView(uncapped);
		measure(uncapped, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(1000, uncapped.getMeasuredWidth());
		assertEquals(500, uncapped.getMeasuredHeight());
	}
}

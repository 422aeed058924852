package com.melsavel.sann;

/**
 * The app's styleable attribute sets under the names the views use.
 */
final class AppResources {
	private AppResources() {
	}

	static final class Styleable {
		private Styleable() {
		}

		/**
		 * 0 adjustDimensions (flags: 1 width, 2 height), 1 heightRatio, 2 ratioParentId, 3 widthRatio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

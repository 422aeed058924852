package com.melsavel.sann;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes one or both dimensions from the drawable's aspect ratio. The bounds can
 * also be capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	// adjustDimensions is a flag set. Bit 0x01 turns on width adjustment and bit 0x02 height
    	// adjustment; with both set, the image is scaled to fit.
    	adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 0x01) == 0x01);
    	adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 0x02) == 0x02);
    	// NO_ID means no ancestor cap. Ratios default to 1.0, and if both stay at 1.0 the ancestor
    	// cap is skipped entirely.
    	ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
    	widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	
    	final int paddingWidth = getPaddingLeft() + getPaddingRight();
    	final int paddingHeight = getPaddingTop() + getPaddingBottom();
    	
    	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    	
    	// Limit the available size to a fraction of the given ancestor's size
    	if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0d) || (heightRatio != 1.0d))) {
    		// Only the nearest ancestor with the matching id is used. If none matches, the bounds
    		// stay as the measure specs gave them; the walk ends at the root view, whose parent is
    		// not a view.
    		ViewParent ancestor = this.getParent();
    		while (ancestor instanceof View) {
    			if (((View)ancestor).getId() == ratioParentId) {
    				ViewGroup.LayoutParams lp = ((View)ancestor).getLayoutParams();
    				if (lp != null) {
    					double ratioWidth = -1, ratioHeight = -1;
    					// A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are not
    					// positive, so the ancestor's last measured size is used instead. Example:
    					// width 600, ratio 0.5 and padding 20 give 280.
    					if (lp.width > 0) {
    						ratioWidth = lp.width * widthRatio - paddingWidth;
    					} else {
    						ratioWidth = ((View)ancestor).getMeasuredWidth() * widthRatio - paddingWidth;
    					}
    					if (lp.height > 0) {
    						ratioHeight = lp.height * heightRatio - paddingHeight;
    					} else {
    						ratioHeight = ((View)ancestor).getMeasuredHeight() * heightRatio - paddingHeight;
    					}
    					// The cap only ever lowers a bound. An axis whose computed cap is not
    					// positive is left uncapped.
    					if (ratioWidth > 0
    							&& ratioHeight > 0) {
    						if (maxHeight > ratioHeight) {
    							maxHeight = ratioHeight;
    						}
    						if (maxWidth > ratioWidth) {
    							maxWidth = ratioWidth;
    						}
    					} else if (ratioWidth > 0) {
    						if (maxWidth > ratioWidth) {
    							maxWidth = ratioWidth;
    						}
    					} else if (ratioHeight > 0){
    						if (maxHeight > ratioHeight) {
    							maxHeight = ratioHeight;
    						}
    					}
    				}
    				break;
    			}
    			ancestor = ancestor.getParent();
    		}
    	}
    	
    	Drawable drawable = getDrawable();
    	if (drawable != null) {
    		if (adjustWidth && adjustHeight) {
    	    	double imageWidth = drawable.getIntrinsicWidth();
    	    	double imageHeight = drawable.getIntrinsicHeight();
    	    	
    	    	if (imageWidth > 0 && imageHeight > 0) {
    		    	// The smaller scale wins so neither bound is exceeded. Example: a 400x200
    		    	// image in 300x300 gives scales 0.75 and 1.5, so 300x150 plus padding. An
    		    	// UNSPECIFIED axis (as in a scroll container) sets no bound; with neither
    		    	// bounded the image keeps its own size.
    		    	double ratioW = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(maxWidth / imageWidth);
    		    	double ratioH = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(maxHeight / imageHeight);
    		    	
    		    	double ratio = Math.min(ratioW, ratioH);
    		    	if (ratio == Double.MAX_VALUE) {
    		    		ratio = 1.0d;
    		    	}
    		    	
    	    		// Adding 0.5 before the int cast rounds to nearest. Padding is added back
    	    		// because the bounds excluded it, and both specs become EXACTLY.
    	    		int newWidth = (int)(imageWidth * ratio + 0.5d) + paddingWidth;
    	    		int newHeight = (int)(imageHeight * ratio + 0.5d) + paddingHeight;
    	    		super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
    	    				MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    	    		return;
    	    	}
    	    	// Drawables without an intrinsic size report -1, so they are measured normally.
    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		} else if (adjustWidth) {
    	    	double imageWidth = drawable.getIntrinsicWidth();
    	    	if (imageWidth > 0) {
    	    		double imageHeight = drawable.getIntrinsicHeight();
    	    		// The width spec is kept and the height follows the ratio. Example: maxWidth
    	    		// 300 and a 400x200 image give height 150 plus padding.
    	    		int newHeight = (int)(maxWidth * imageHeight / imageWidth + 0.5d) + paddingHeight;
    	    		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    	    		return;
    	    	}
    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		} else if (adjustHeight) {
    	    	double imageHeight = drawable.getIntrinsicHeight();
    	    	if (imageHeight > 0) {
    	    		double imageWidth = drawable.getIntrinsicWidth();
    	    		// The height spec is kept and the width follows the ratio, mirroring the
    	    		// width-only case.
    	    		int newWidth = (int)(maxHeight * imageWidth / imageHeight + 0.5d) + paddingWidth;
    	    		super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    	    		return;
    	    	}
    	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		} else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	} else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
    
}

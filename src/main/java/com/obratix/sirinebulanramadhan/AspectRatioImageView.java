/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio. Attributes read once
 * at construction choose whether width, height or both drive the size, and may name an ancestor
 * whose size, scaled by width and height ratios, caps the available space. onMeasure first works
 * out the space left after padding. It may then shrink that space by walking up the parent chain
 * to the ancestor with the given id. Finally it turns the drawable's proportions into EXACTLY
 * measure specs for ImageView's own measuring. With no drawable, or no usable intrinsic size, it
 * measures as a plain ImageView.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int relativeToId;
	/**
	 * The ancestor's size is multiplied by these ratios. Both default to 1.0, and when both are
	 * 1.0 the ancestor lookup is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Values come from the AspectRatioImageView styleable, and the array is recycled below
		// once every value has been read.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// dimensionToMatch is a bit set: 1 matches width, 2 matches height. With both bits set, the
		// drawable is fitted inside both bounds.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 1) == 1;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0)  & 2) == 2;
		// View.NO_ID means no ancestor is used.
		relativeToId = typedArray.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
		// These bounds start as the spec sizes minus padding. The ancestor can only lower them,
		// and the drawable's proportions are then fitted into them.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// The search runs only when an ancestor id is set and at least one ratio differs from 1.0.
		if(relativeToId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent p = this.getParent();
			// Walks upward past any parent that is not a View. It stops at the first ancestor with
			// a matching id, or when the chain ends, in which case the bounds stay unchanged.
			while(p != null) {
				if(p instanceof View) {
					View v = (View)p;
					if(v.getId() == relativeToId) {
						ViewGroup.LayoutParams lp = v.getLayoutParams();
						if(lp != null) {
							double newMaxWidth = 0, newMaxHeight = 0;
							// A positive layout size is a fixed size. MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured size is
							// used instead. Example: lp.width 400, widthRatio 0.5 and 20 of
							// horizontal padding give 180.
							if(lp.width > 0) {
								newMaxWidth = lp.width * this.widthRatio - horizontalPadding;
							}
							else {
								newMaxWidth = v.getMeasuredWidth() * this.widthRatio - horizontalPadding;
							}
							if(lp.height > 0) {
								newMaxHeight = lp.height * this.heightRatio - verticalPadding;
							}
							else {
								newMaxHeight = v.getMeasuredHeight() * this.heightRatio - verticalPadding;
							}
							// The ancestor can only shrink a bound, never enlarge it, and a
							// non-positive result is ignored.
							if(newMaxHeight > 0) {
								if(maxHeight > newMaxHeight) {
									maxHeight = newMaxHeight;
								}
							}
							if(newMaxWidth > 0) {
								if(maxWidth > newMaxWidth) {
									maxWidth = newMaxWidth;
								}
							}
						}
						break;
					}
					else {
						p = p.getParent();
					}
				}
				else {
					p = p.getParent();
				}
			}
		}
		Drawable d = this.getDrawable();
		if(d != null) {
			// Fits inside both bounds, so the smaller scale wins. Example: a 200x100 drawable in
			// 300x300 gives scales 1.5 and 3.0, so scale 1.5 and content 300x150, plus padding,
			// both EXACTLY.
			if(this.matchWidth && this.matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleWidth = Math.abs(maxWidth / intrinsicWidth);
					double scaleHeight = Math.abs(maxHeight / intrinsicHeight);
					double scale = Math.min(scaleWidth, scaleHeight);
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int newWidthSize = (int)(intrinsicWidth * scale + 0.5) + horizontalPadding,
						newHeightSize = (int)(intrinsicHeight * scale + 0.5) + verticalPadding;
					int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
					int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(this.matchWidth) {
				// Width keeps the incoming spec and height follows the drawable's ratio. Example:
				// maxWidth 300 with a 200x100 drawable gives height 150 plus vertical padding.
				double intrinsicWidth = d.getIntrinsicWidth();
				if(intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					double height = maxWidth * intrinsicHeight / intrinsicWidth;
					int newHeightSize = (int)(height + 0.5) + verticalPadding;
					int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(this.matchHeight) {
				// Mirror of the width case. Example: maxHeight 100 with a 200x100 drawable gives
				// width 200 plus horizontal padding.
				double intrinsicHeight = d.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					double width = maxHeight * intrinsicWidth / intrinsicHeight;
					int newWidthSize = (int)(width  + 0.5) + horizontalPadding;
					int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// When neither dimension is selected, the aspect ratio is not enforced.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a =
			context.obtainStyledAttributes(attrs, ResourceIds.StyleableAttrs.AspectRatioImageView, defStyle, 0);

		// ratioEnabled is a bit set: 0x01 turns on the width ratio and 0x02 the height ratio, so a
		// value of 3 turns on both.
		this.useWidthRatio =
			(a.getInt(R.styleable.AspectRatioImageView_ratioEnabled, 0x0) & 0x01) == 0x01;
		this.useHeightRatio =
			(a.getInt(R.styleable.AspectRatioImageView_ratioEnabled, 0x0) & 0x02) == 0x02;
		// View.NO_ID means no ancestor limit, and the ancestor search below is skipped.
		this.ratioParentId =
			a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		this.widthRatio =
			a.getFloat(R.styleable.AspectRatioImageView_ratioWidth, 1.0f);
		this.heightRatio =
			a.getFloat(R.styleable.AspectRatioImageView_ratioHeight, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
		final int heightMeasureSpec)
	{
		//// TBD - also consider mode and externally set width &/ height values
		final int mWidth =
			MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
			0 : MeasureSpec.getSize(widthMeasureSpec);
		final int mHeight =
			MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ?
			0 : MeasureSpec.getSize(heightMeasureSpec);

		// Base starting point on the view's padding dimensions
		final int paddingOffsetW =
			this.getPaddingLeft() + this.getPaddingRight();
		final int paddingOffsetH =
			this.getPaddingTop() + this.getPaddingBottom();
		// The box is the content area, for example a 400px spec with 16px padding on each side
		// gives 368.
		double boxW = 1.0 * MeasureSpec.getSize(widthMeasureSpec) -
			paddingOffsetW;
		double boxH = 1.0 * MeasureSpec.getSize(heightMeasureSpec) -
			paddingOffsetH;

		// If we have an ancestor to limit the size of this ImageView then get its dimensions
		// If we found our ancestor then it is possible to set the maximum dimensions for the
		// drawable well before a layout pass
		if (this.ratioParentId != View.NO_ID &&
			(this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			ViewParent prtV = getParent();
			// The root's parent is not a View, so the search ends there.
			while (prtV instanceof View)
			{
				final View prtView = (View) prtV;
				if (prtView.getId() == this.ratioParentId)
				{
					final ViewGroup.LayoutParams prtLP =
						prtView.getLayoutParams();
					if (prtLP != null)
					{
						// LayoutParams may not have been set yet so fall back to the measured values
						final double referenceWidthPx = prtLP.width > 0 ?
							prtLP.width : prtView.getMeasuredWidth();
						// For example, a 600px ancestor with widthRatio 0.5 and 32px padding gives
						// 268. These values can only shrink the box, never grow it.
						final double useableParentWidth = referenceWidthPx *
							this.widthRatio - paddingOffsetW;
						final double referenceHeightPx = prtLP.height > 0 ?
							prtLP.height : prtView.getMeasuredHeight();
						final double useableParentHeight = referenceHeightPx *
							this.heightRatio - paddingOffsetH;

						if (useableParentWidth > 0 && boxW > useableParentWidth)
						{
							// Use the parent and its dimensions if they are useable
							// and are set is a proportion of the available space.
							boxW = useableParentWidth;
						}
						if (useableParentHeight > 0 && boxH > useableParentHeight)
						{
							// Use the parent and its dimensions if they are useable
							// and are set is a proportion of the available space.
							boxH = useableParentHeight;
						}
					}
					// The search stops at the first ancestor with the id, even if its sizes were
					// not usable.
					break;
				}
				else
				{
					// If we didn't get out of this loop we should continue to search upwards
					prtV = prtView.getParent();
				}
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null)
		{
			if (this.useWidthRatio && this.useHeightRatio)
			{
				final double dW = 1.0 * d.getIntrinsicWidth();
				final double dH = 1.0 * d.getIntrinsicHeight();
				// Drawables without an intrinsic size report zero or less, so they fall through to
				// the base measuring.
				if (dW > 0.0 && dH > 0.0)
				{
					//// TBD - Consider looking for a factor than expands as well as shrinks
					//// and perhaps have a mode parameter to say which is preferred
					// Get a scale factor for shrinking the width and one for the height

					final double shrinkHeightRatio =  boxH / dH;
					final double shrinkWidthRatio = boxW / dW;
					// The smaller factor makes both sides fit. For example, a 300x300 box and a
					// 600x400 drawable give factors 0.5 and 0.75, so the result is 300x200. A
					// factor above 1 enlarges the drawable.
					final double shrinkFactor =
						Math.min(Math.abs(shrinkWidthRatio), Math.abs(shrinkHeightRatio));

					// Apply the preferred shrink factor to get the new width and height
					final double nW = shrinkFactor * dW;
					// Padding is added back after rounding because an EXACTLY spec covers the
					// whole view, not just the content.
					final double nH = shrinkFactor * dH;

					// NB The value we send is important to be an integer.
					// Rounding IS essential!
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + nW) +
							paddingOffsetW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (0.5 + nH) + paddingOffsetH,
							MeasureSpec.EXACTLY));
					return;
				}
			}
			else
			{
				if (this.useWidthRatio)
				{
					final double dW = 1.0 * d.getIntrinsicWidth();
					if (dW > 0.0)
					{
						final double dH = 1.0 * d.getIntrinsicHeight();

						// The width follows the incoming spec and the height keeps the aspect. For
						// example, a 368px box and a 200x100 drawable give 184.
						final double nH = boxW * dH / dW;

						super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + nH) + paddingOffsetH,
							MeasureSpec.EXACTLY));
						return;
					}
				}
				else if (this.useHeightRatio)
				{
					final double dH = 1.0 * d.getIntrinsicHeight();
					if (dH > 0.0)
					{
						final double dW = 1.0 * d.getIntrinsicWidth();

						// The height follows the incoming spec and the width keeps the aspect
						// ratio.
						final double nW = boxH * dW / dH;

						super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + nW) + paddingOffsetW,
							MeasureSpec.EXACTLY), heightMeasureSpec);
						return;
					}
				}
			}
			// Default to the base class for cases not handled above
			// e.g. neither ratio is active
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}

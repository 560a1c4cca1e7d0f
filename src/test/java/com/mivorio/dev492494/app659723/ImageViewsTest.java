/*
 * Robolectric tests for TintableImageView and AspectRatioImageView: the color filter must follow
 * the tint list for the view's current state, whether the list is set in code or read from a
 * layout attribute, and the measured height must follow the drawable's aspect ratio.
 */
package com.mivorio.dev492494.app659723;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.content.res.ColorStateList;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

    /**
     * A live activity supplies the context, theme and resources the views are built with.
     */
    private final Activity activity = Robolectric.setupActivity(MainActivity.class);

    @Test
    public void tintFollowsTheViewState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet().build());
        ColorStateList colors = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        view.setTintList(colors, PorterDuff.Mode.SRC_IN);
        // Not pressed, the view falls through to the catch-all and gets a BLUE SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null tint list removes the color filter entirely.
        view.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertEquals(null, view.getColorFilter());
    }

    @Test
    public void tintIsReadFromTheLayoutAttribute() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "@color/accent").build());
        // The accent color read from resources must become the filter, with SRC_IN as the mode
        // when none is set.
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
    }

    @Test
    public void heightFollowsTheDrawableRatio() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioEnabled, "width").build());
        measureWithA200By100Drawable(view);
        // Width is exact at 400; the 200 by 100 drawable is 2:1, so the height becomes 400 * 100 /
        // 200 = 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aRatioParentThatIsNoAncestorLeavesTheSizeToTheDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioEnabled, "width").addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.ratioWidth, "0.5").build());
        // As the content view, this view has no ancestor with id recycler.
        activity.setContentView(view);
        measureWithA200By100Drawable(view);
        // The height is still 200, the plain 2:1 drawable ratio, so the ratioWidth of 0.5 has no
        // effect without that ancestor.
        assertEquals(200, view.getMeasuredHeight());
    }

    /** Gives the view a 200 x 100 drawable and measures it 400 wide, its height free. */
    private static void measureWithA200By100Drawable(AspectRatioImageView view) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // UNSPECIFIED height leaves the view free to choose its height, so the ratio rule alone
        // decides it.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }
}

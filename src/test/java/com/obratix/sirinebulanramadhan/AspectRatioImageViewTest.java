/*
 * Robolectric tests of how AspectRatioImageView sizes itself from a 200x100 drawable. measure
 * builds the view from a hand-made attribute set, optionally adds it under a parent, and measures
 * it with a 300-pixel AT_MOST bound on both axes. Each test then compares the measured size with
 * the drawable's 2:1 ratio, and the second test adds an ancestor whose size limits the width.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Built once per test instance, and used as the context of every view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a 200x100 image in a 300x300 bound; returns {width, height}. */
    private int[] measure(String match, String widthRatio, ViewGroup parent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // A null argument leaves an attribute unset, so the view's default for it applies.
        if (match != null) {
            attrs.addAttribute(R.attr.dimensionToMatch, match);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            // relativeTo is set only together with widthRatio. It names the id that the second
            // test gives to the ancestor.
            attrs.addAttribute(R.attr.relativeTo, "@id/item_root");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (parent != null) {
            parent.addView(view);
        }
        // AT_MOST 300 lets the view pick any size up to 300 on each axis.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void followsTheDrawablesRatio() {
        // The drawable is 2:1. Matching the width of 300 gives a height of 150. Matching the
        // height of 300 gives a width of 600, past the bound. With both, the width stays at 300
        // and the height is 150.
        assertEquals(150, measure("width", null, null)[1]);
        assertEquals(600, measure("height", null, null)[0]);
        int[] both = measure("width|height", null, null);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void anAncestorCapsTheBound() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.item_root);
        // The ancestor's LayoutParams give it 400 by 400. widthRatio scales this value, since the
        // ancestor is never measured itself.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // width capped at 400 * 0.5 = 200, so the height follows at 100
        assertEquals(100, measure("width", "0.5", parent)[1]);
    }
}

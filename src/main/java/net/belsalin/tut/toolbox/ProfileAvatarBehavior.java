/*
 * A CoordinatorLayout behavior that moves and fades a child view as an AppBarLayout collapses and
 * expands. On every change of the app bar it works out how far the bar is expanded, as a fraction
 * between 0 and 1. It places the child by linear interpolation between collapsed and expanded
 * offsets, each given as a fraction of the toolbar height, bar height or bar width. The child is
 * visible only in the last quarter of expansion.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import net.belsalin.tut.R;

public class ProfileAvatarBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * The (Context, AttributeSet) constructor is what CoordinatorLayout uses when the behavior is
     * named in a layout attribute.
     */
    public ProfileAvatarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Makes onDependentViewChanged run whenever an AppBarLayout sibling moves or resizes.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Requires a view with id toolbar inside the app bar; its height is the collapsed height.
        float toolbarHeight = dependency.findViewById(R.id.toolbar).getHeight();
        float totalWidth = dependency.getWidth();
        float totalHeight = dependency.getHeight();

        // top margin (collapsed, expanded), left margin (collapsed, expanded)
        float[] p0 = new float[]{0.05F, 0.53F, 0.157F, 0.05F};
        // Index 0 is scaled by toolbar height, 1 by bar height, and 2 and 3 by width. For example,
        // with toolbar 56, bar 300 and width 400, the top offset runs from 2.8 to 159 and the left
        // offset from 62.8 to 20.
        for (int i = 0; i < p0.length; ++i) {
            p0[i] *= (i == 0) ? toolbarHeight : (i < 2) ? totalHeight : totalWidth;
        }

        // Gives 1 when the bar's bottom equals its full height and 0 when only the toolbar is
        // showing. For example, bottom 178 with toolbar 56 and bar 300 gives 122/244 = 0.5.
        float per = (dependency.getBottom() - toolbarHeight) / (totalHeight - toolbarHeight);

        // Linear interpolation from the collapsed offsets (per 0) to the expanded ones (per 1).
        float marginTop = p0[0] + (p0[1] - p0[0]) * per,
              marginLeft = p0[2] + (p0[3] - p0[2]) * per;

        float alphaThreshold = .75f;
        // Alpha stays 0 up to per 0.75 and then rises linearly to 1. For example, per 0.875 gives
        // 0.125 / 0.25 = 0.5.
        child.setAlpha(Math.max(0.f, per - alphaThreshold) / (1.f - alphaThreshold));
        child.setTranslationX(marginLeft);
        child.setTranslationY(marginTop);

        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }
}

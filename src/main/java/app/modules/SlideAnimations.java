/*
 * Slides a view open or shut by animating its layout height frame by frame, with one shared easing
 * curve and a duration derived from the view's height in dp. Both methods start the animation on
 * the view and also return it, so callers can attach listeners. collapse starts from the current
 * measured height, so the view must already be measured; expand measures the view itself against
 * its parent's current width, so the parent must already be laid out.
 */
package app.modules;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.core.view.animation.PathInterpolatorCompat;

public class SlideAnimations {
    /**
     * A cubic Bezier with control points (.77, 0) and (.175, 1), giving a slow start, a fast
     * middle and a slow finish.
     */
    static Interpolator interpolator = PathInterpolatorCompat.create(.77f, 0, .175f, 1f);

    public static Animation collapse(View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is set to GONE rather than left at a height of zero.
                if (interpolatedTime == 1f) {
                    v.setVisibility(View.GONE);
                } else {
                    // Height shrinks linearly in interpolated time; an initial 200 px at time 0.25
                    // gives 200 - 50 = 150 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(interpolator);
        a.setDuration(getAnimationDuration(v));
        v.startAnimation(a);
        return a;
    }

    /**
     * Calculates the animation duration (ms) from the view's measured height (dp) and the display's density
     */
    private static int getAnimationDuration(View v) {
        // For example a 300 px view on a density 2.0 display gives 150 ms, so taller views slide
        // for longer.
        return (int) (v.getMeasuredHeight() / v.getContext().getResources().getDisplayMetrics().density);
    }

    public static Animation expand(View v) {

        // Measure the view at the parent's width to get its target height
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Starts at 1 px so the view appears nearly closed when it is made visible.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so the view can follow later content
                // changes; earlier frames scale the target, e.g. 120 px at time 0.5 gives 60 px.
                v.getLayoutParams().height = interpolatedTime == 1f ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(interpolator);
        a.setDuration(getAnimationDuration(v));
        v.startAnimation(a);
        return a;
    }

}

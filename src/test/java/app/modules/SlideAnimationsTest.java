/*
 * Checks SlideAnimations.expand and collapse on a three-line TextView that starts GONE inside a
 * vertical LinearLayout. Each animation is stepped by hand through getTransformation at its start,
 * midpoint and end, and the layout height is read in between instead of letting the looper run it.
 * The expected duration is the measured height divided by the screen density, truncated to long.
 */
package app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlideAnimationsTest {

    @Test
    public void expandsAndCollapsesAViewToItsMeasuredHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        TextView panel = new TextView(activity);
        panel.setText("Line one\nLine two\nLine three");
        // Starting GONE means the panel has no height yet, so the target is read only after expand
        // has returned.
        panel.setVisibility(View.GONE);
        parent.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(parent);
        // Lets the content view attach before the animations are built.
        ShadowLooper.idleMainLooper();
        float density = activity.getResources().getDisplayMetrics().density;

        Animation expand = SlideAnimations.expand(panel);
        int target = panel.getMeasuredHeight();
        assertTrue(target > 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Duration in milliseconds equals the height in dp: 120 px at density 2.0 gives 60.
        assertEquals((long) (target / density), expand.getDuration());
        Transformation t = new Transformation();
        // The call at time 0 starts the animation clock, so the later calls are measured from it.
        expand.getTransformation(0, t);
        expand.getTransformation(expand.getDuration() / 2, t);
        int half = panel.getLayoutParams().height;
        assertTrue(half > 0 && half < target);
        expand.getTransformation(expand.getDuration(), t);
        // At its end expand sets the height back to WRAP_CONTENT instead of a fixed pixel value;
        // the layout pass that follows must give the full measured height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);
        ShadowLooper.idleMainLooper();
        assertEquals(target, panel.getHeight());

        Animation collapse = SlideAnimations.collapse(panel);
        assertEquals((long) (target / density), collapse.getDuration());
        collapse.getTransformation(0, t);
        collapse.getTransformation(collapse.getDuration() / 2, t);
        half = panel.getLayoutParams().height;
        assertTrue(half > 0 && half < target);
        collapse.getTransformation(collapse.getDuration(), t);
        // Collapse ends by hiding the view, not just by setting its height to zero.
        assertEquals(View.GONE, panel.getVisibility());
    }
}

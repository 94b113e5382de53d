/*
 * Launches MobiAudit under Robolectric, follows a handover if the launcher finished itself, then
 * measures, lays out and draws the window at a fixed 1080x1920 and writes it as a PNG, printing
 * the path at the end.
 */
package com.cylara.mobiaudit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way its host does: Robolectric builds MobiAuditApplication and the launcher
 * activity, runs the main looper and saves the screen to target/start.png. Not a test (it asserts
 * nothing); run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    Activity activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
    ShadowLooper.idleMainLooper();
    // The launcher may hand over to another screen (the office chooser on a first start).
    Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
    // A started activity is followed only when the launcher is also finishing. The class is
    // resolved by name and the same intent is passed on, so its extras reach the new activity.
    if (next != null && activity.isFinishing()) {
      activity = Robolectric.buildActivity(
          Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
      ShadowLooper.idleMainLooper();
    }
    View root = activity.getWindow().getDecorView();
    // Exact measure specs make the image size independent of Robolectric's default display.
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 1080, 1920);
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory; FileOutputStream throws if the target
    // directory is not there.
    File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved to " + png.getAbsolutePath());
  }
}

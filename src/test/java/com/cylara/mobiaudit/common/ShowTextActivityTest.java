/*
 * Checks that ShowTextActivity takes its action-bar title from EXTRA_TITLE and its text from
 * EXTRA_MESSAGE, and that the Up button closes it.
 */
package com.cylara.mobiaudit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShowTextActivityTest {

  @Test
  public void showsTitleAndMessageAndUpCloses() {
    Intent intent = new Intent()
        .putExtra("EXTRA_TITLE", "Terms")
        .putExtra("EXTRA_MESSAGE", "Read me first");
    ActivityController<ShowTextActivity> controller =
        Robolectric.buildActivity(ShowTextActivity.class, intent).setup();
    AppCompatActivity activity = controller.get();

    assertEquals("Terms", activity.getSupportActionBar().getTitle().toString());
    // The message is shown in an EditText with id textView, not in a TextView.
    EditText text = activity.findViewById(R.id.textView);
    assertEquals("Read me first", text.getText().toString());

    // A RoboMenuItem with id android.R.id.home is the Up arrow's item. Passing it to
    // onOptionsItemSelected finishes the activity.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }
}

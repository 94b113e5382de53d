/*
 * Drives the inbox filter of the MobiAudit activity through its real dialog and checks which
 * surveys SurveyListModel then exposes, along with the badge count and the filter label. The
 * filter helper opens the dialog from the menu, toggles list rows and presses a button. The dialog
 * keeps its ticks between openings, so each call changes the previous selection rather than
 * starting over.
 */
package com.cylara.mobiaudit.model;

import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static com.cylara.mobiaudit.InboxFixture.survey;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyListModelTest {

    private MobiAudit activity;

    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /** Opens the filter dialog, ticks the given rows (each toggles) and presses the button. */
    private AlertDialog filter(int button, int... ticks) {
        // The dialog is opened through onOptionsItemSelected, and the newest dialog shown is taken
        // to be the filter dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        for (int tick : ticks) {
            // Clicking a row toggles its tick, so naming a row that is already ticked unticks it.
            options.performItemClick(options.getAdapter().getView(tick, null, options), tick, tick);
        }
        dialog.getButton(button).performClick();
        // Idling the main looper lets the list, badge and label updates posted after the button
        // click run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Joins the ids of the surveys in model order, so "ab" means that surveys a and b are shown.
     */
    private static String shown() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < SurveyListModel.getInstance().getCount(); i++) {
            ids.append(SurveyListModel.getInstance().getSurvey(i).getId());
        }
        return ids.toString();
    }

    /**
     * Options: 0 city Berlin, 1 Hamburg, 2 location Altona, 3 Mitte, 4 Spandau, 5 survey Phone
     * check, 6 Store check. Filters of two kinds must both match, values of one kind either; the
     * label counts the kinds in use; Clear shows all again.
     */
    @Test
    public void filtersNarrowTheInboxAndClearRestoresIt() throws Exception {
        profileWithInbox("2580",
                survey("{id:'a',clientID:'1',clientName:'Acme',city:'Berlin',location:'Mitte',name:'Store check'}"),
                survey("{id:'b',clientID:'2',clientName:'Bolt',city:'Berlin',location:'Spandau',name:'Store check'}"),
                survey("{id:'c',clientID:'3',clientName:'Cora',city:'Hamburg',location:'Altona',name:'Phone check'}"));
        activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        rows(activity, 3);
        TextView count = activity.findViewById(R.id.inboxCount);
        TextView badge = activity.findViewById(R.id.inboxBadge);

        // Ticks 0 (Berlin) and 3 (Mitte): a city and a location must both match, which leaves only
        // survey a, and the label counts two kinds.
        AlertDialog dialog = filter(DialogInterface.BUTTON_POSITIVE, 0, 3);
        assertEquals("a", shown());
        assertEquals(1, rows(activity, 1).getAdapter().getCount());
        assertEquals("1", badge.getText().toString());
        assertEquals("Filters: 2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        snap(dialog.getWindow().getDecorView(), "filterdialog");
        snap(activity.getWindow().getDecorView(), "filtered");

        // Row 0 is still ticked, so this call unticks it and adds Spandau: there is no city filter
        // and the location is Mitte or Spandau, which gives a and b with one kind in use.
        filter(DialogInterface.BUTTON_POSITIVE, 0, 4);
        assertEquals("ab", shown());
        assertEquals("Filters: 1", count.getText().toString());

        // The neutral button is Clear, which brings back all three surveys and hides the label.
        filter(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("abc", shown());
        assertEquals(3, rows(activity, 3).getAdapter().getCount());
        assertEquals(View.GONE, count.getVisibility());
    }
}

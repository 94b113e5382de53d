/*
 * Drives the sample-point list of the main screen through its sort popup under Robolectric and
 * checks the order of location ids after each choice. The test seeds an inbox through
 * InboxFixture, taps the first row of the two-row screen to reach a three-row list, then reads the
 * adapter order with order() and changes the mode with sortBy(). sortBy opens the popup from the
 * options menu and fires the popup's own item listener. At the end it goes back and opens the
 * second row to check that the due-date items are hidden there.
 */
package app.fragments;

import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.shown;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static com.cylara.mobiaudit.InboxFixture.survey;
import static com.cylara.mobiaudit.InboxFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.AppRestart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplePointsFragmentTest {

    /**
     * Runs AppRestart before every test; each test then builds its own profile and inbox on top of
     * that.
     */
    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * Builds the JSON of one survey whose id and locid are both the given locid, all under client
     * '100' and script K1. When due is null the dueUtcDate key is left out entirely, which is how
     * an undated point is made: point("L2", "Aachen", null) has no due key.
     */
    private static String point(String locid, String location, String due) {
        return "{id:'" + locid + "',clientID:'100',clientName:'Acme',locid:'" + locid + "',location:'" + location
                + "',scriptKey:'K1',scriptTitle:'Store check'" + (due == null ? "" : ",dueUtcDate:'" + due + "'") + "}";
    }

    /**
     * Joins the location ids in adapter order into one string such as "L2L1L3". Each item is cast
     * to SamplePoint, so it only works on the point list.
     */
    private static String order(ListView list) {
        StringBuilder order = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            order.append(((SamplePoint) adapter.getItem(i)).getLocID());
        }
        return order.toString();
    }

    /**
     * Selects the sort item through the shown fragment's onOptionsItemSelected and returns the
     * popup Robolectric recorded last, so it relies on the fragment showing a PopupMenu
     * synchronously.
     */
    private static PopupMenu sortPopup(MobiAudit activity) {
        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Clicks the item with id mode through the popup's own listener, then idles the main looper so
     * the re-sorted list is published before order() reads it.
     */
    private static void sortBy(MobiAudit activity, ListView list, int mode) {
        PopupMenu popup = sortPopup(activity);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(mode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Name A-Z on opening; Z-A; due date ascending with undated points first; descending with
     * undated points last. An overdue point gets the overdue row. A project with templates offers
     * no due-date sorting.
     */
    @Test
    public void sortPopupOrdersThePoints() throws Exception {
        // L1 (Berlin) is due in the future, L2 (Aachen) is undated and L3 (Celle) is already past
        // due. The fourth survey is a template under another client and makes the second row used
        // at the end.
        profileWithInbox("2580",
                survey(point("L1", "Berlin", "2030-03-01T00:00:00Z")),
                survey(point("L2", "Aachen", null)),
                survey(point("L3", "Celle", "2020-01-01T00:00:00Z")),
                survey("{id:'t1',clientID:'200',clientName:'Bolt',locid:'L9',location:'Hof',scriptKey:'K9',template:true}"));
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        tap(rows(activity, 2), 0);
        ListView list = rows(activity, 3);
        // Default is name A-Z: Aachen, Berlin, Celle gives L2, L1, L3.
        assertEquals("L2L1L3", order(list));
        // Position 2 is Celle, whose due date has passed, so its freshly bound row must show the
        // overdue label.
        View overdue = list.getAdapter().getView(2, null, list);
        assertEquals("OVERDUE", ((TextView) overdue.findViewById(R.id.overdueLabel)).getText().toString());
        assertEquals(View.VISIBLE, overdue.findViewById(R.id.overdueLabel).getVisibility());
        snap(activity.getWindow().getDecorView(), "sorted");

        sortBy(activity, list, R.id.sort_name_za);
        assertEquals("L3L1L2", order(list));
        sortBy(activity, list, R.id.sort_duedate_on);
        // Ascending due date puts undated L2 first, then the past L3, then the future L1.
        assertEquals("L2L3L1", order(list));
        sortBy(activity, list, R.id.sort_duedate_no);
        // Descending puts the future L1 first, then L3, with undated L2 last.
        assertEquals("L1L3L2", order(list));

        // Back to the two-row screen; row 1 is the client whose only survey is the template, so
        // its list has one row.
        activity.onBackPressed();
        tap(rows(activity, 2), 1);
        rows(activity, 1);
        PopupMenu popup = sortPopup(activity);
        assertFalse(popup.getMenu().findItem(R.id.sort_duedate_on).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.sort_duedate_no).isVisible());
    }
}

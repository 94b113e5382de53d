/*
 * Robolectric walkthroughs of the main screen. Each test seeds profiles and surveys through
 * InboxFixture, builds MobiAudit, and drives it by tapping list rows, menu items and buttons.
 * Robolectric only records the activities an activity starts, so each hop reads the next Intent
 * from the shadow and builds that activity by hand. AppRestart runs before every test, and again
 * in the middle of the first one, so any state a step relies on must come from files and
 * preferences. The tests cover choosing an office on first start, drilling through the inbox, the
 * report and pay-claim menus, and the PIN lock screen.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.InboxFixture.call;
import static com.cylara.mobiaudit.InboxFixture.createPin;
import static com.cylara.mobiaudit.InboxFixture.profileWithInbox;
import static com.cylara.mobiaudit.InboxFixture.rows;
import static com.cylara.mobiaudit.InboxFixture.shown;
import static com.cylara.mobiaudit.InboxFixture.snap;
import static com.cylara.mobiaudit.InboxFixture.survey;
import static com.cylara.mobiaudit.InboxFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.AppRestart;
import com.cylara.mobiaudit.model.OfficeSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.survey.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.fragments.SamplePointsFragment;
import app.fragments.ScriptsFragment;
import app.fragments.CreatePinFragment;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import fragments.InboxFragment;
import fragments.ScriptListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobiAuditTest {

    /**
     * Each test starts with in-memory singletons emptied and the application's onCreate run again,
     * so it sees only what was left on disk.
     */
    @Before
    public void freshStart() throws Exception {
        AppRestart.run();
    }

    /**
     * Shared survey fields: client 100 Acme, sample point L1 in Berlin, script K1. Surveys built
     * from this fragment fall under one project, one sample point and one script, so they are
     * listed as sibling instances.
     */
    private static final String BERLIN = "clientID:'100',clientName:'Acme',locid:'L1',location:'Berlin',city:'Berlin',scriptKey:'K1',scriptTitle:'Store check',name:'Store check'";

    /**
     * A first start lists the offices of offices.json by name, each with its flag; the tapped one
     * is kept, also across a restart, and the main screen shows the inbox.
     */
    @Test
    public void officeChosenOnFirstStartOpensTheInbox() throws Exception {
        // The first argument is the profile's PIN, 2580. The office is cleared afterwards so that
        // MobiAudit has none to show.
        profileWithInbox("2580", survey("{id:'s1'," + BERLIN + "}"));
        OfficeSettings.getInstance().setOffice(null);

        // With no office set, MobiAudit starts OfficeChooser and finishes itself instead of
        // showing the inbox.
        MobiAudit first = Robolectric.buildActivity(MobiAudit.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(OfficeChooser.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The chooser is built from the captured Intent, since the started activity is only
        // recorded.
        OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, next).setup().get();
        snap(chooser.getWindow().getDecorView(), "offices");
        ListView offices = chooser.findViewById(android.R.id.list);
        // Expected row order. Germany, at index 1, is the row tapped below.
        String[] names = { "France", "Germany", "OTHER", "Worldwide" };
        assertEquals(names.length, offices.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) offices.getChildAt(i).findViewById(R.id.name)).getText().toString());
            // The office name is the failure message, so a missing flag points at its row.
            assertNotNull(names[i], ((ImageView) offices.getChildAt(i).findViewById(R.id.image)).getDrawable());
        }
        View row = tap(offices, 1);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The tap stores the choice in OfficeSettings before the chooser finishes and reopens
        // MobiAudit.
        assertEquals("Germany", OfficeSettings.getInstance().getOffice().getName());
        Intent main = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MobiAudit.class.getName(), main.getComponent().getClassName());
        assertTrue(chooser.isFinishing());

        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class, main).setup().get();
        // The second argument of rows matches how many rows the list should hold at that level:
        // here the single project of the one survey.
        assertEquals(View.VISIBLE, rows(activity, 1).getVisibility());
        assertTrue(shown(activity) instanceof InboxFragment);
        snap(activity.getWindow().getDecorView(), "inbox");

        // A second restart reads the office back from storage. Germany also counts as a fieldwork
        // office.
        AppRestart.run();
        assertEquals("Germany", OfficeSettings.getInstance().getOffice().getName());
        assertTrue(OfficeSettings.getInstance().isFieldworkOffice());
    }

    /**
     * Project, sample point, script and instance each open the next level; Start in the dialog opens
     * the survey screen on the tapped instance, and Back goes up one level.
     */
    @Test
    public void inboxDrillsDownToTheSurveyScreen() throws Exception {
        // s1 and s2 share Berlin's sample point and script. s3 is at point L2, Aachen, with script
        // K2. All three are under client Acme, so the levels list 1 project, 2 points, 1 script at
        // Berlin and 2 instances.
        String profileId = profileWithInbox("2580",
                survey("{id:'s1'," + BERLIN + "}"),
                survey("{id:'s2'," + BERLIN + "}"),
                survey("{id:'s3',clientID:'100',clientName:'Acme',locid:'L2',location:'Aachen',scriptKey:'K2',scriptTitle:'Phone check'}"));
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();

        // Row 0 is the only project, Acme.
        View project = tap(rows(activity, 1), 0);
        assertEquals("Acme", ((TextView) project.findViewById(R.id.projectTitle)).getText().toString());
        assertTrue(shown(activity) instanceof SamplePointsFragment);
        // Two sample points are listed at this level: L1 and L2.
        ListView points = rows(activity, 2);
        assertEquals("2", ((TextView) activity.findViewById(R.id.inboxBadge)).getText().toString());
        snap(activity.getWindow().getDecorView(), "samplepoints");

        // Berlin is row 1, so the Aachen point is listed before it.
        View berlin = tap(points, 1);
        assertEquals("L1", ((TextView) berlin.findViewById(R.id.projectTitle)).getText().toString());
        assertEquals("Berlin", ((TextView) berlin.findViewById(R.id.projectSubTitle)).getText().toString());
        assertTrue(shown(activity) instanceof ScriptsFragment);

        // Berlin has the single script K1. Tapping it lists its instances s1 and s2.
        tap(rows(activity, 1), 0);
        assertTrue(shown(activity) instanceof ScriptListFragment);
        ListView instances = rows(activity, 2);
        snap(activity.getWindow().getDecorView(), "instances");

        // Row 1 is s2. The tap opens a dialog tagged START_SURVEY instead of starting the survey
        // directly.
        View instance = tap(instances, 1);
        assertEquals("s2", ((TextView) instance.findViewById(R.id.projectTitle)).getText().toString());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("START_SURVEY");
        View start = dialog.getDialog().findViewById(R.id.buttonStart);
        assertEquals("s2", ((TextView) dialog.getDialog().findViewById(R.id.surveyID)).getText().toString());
        snap(dialog.getDialog().getWindow().getDecorView(), "startdialog");
        // Start hands the tapped instance, not the first one, to the survey screen.
        start.performClick();

        // SurveyActivity is started for a result and carries the owning profile's id and the
        // survey id as extras.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SurveyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(profileId, started.intent.getStringExtra("EXTRAKEY_PROFILE_ID"));
        assertEquals("s2", started.intent.getStringExtra("EXTRAKEY_SURVEY_ID"));

        // Back leaves only the instances level, returning to Berlin's scripts.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ScriptsFragment);
    }

    /**
     * The instances' menu opens the family's progress report and the summary of the script's first
     * instance, for the account that owns the script when it is not the first; the main menu opens
     * the pay claims. Each result comes back to the main screen.
     */
    @Test
    public void menusOpenTheFamilyReportsAndPayClaims() throws Exception {
        // This earlier profile has an empty inbox, so the surveys belong to the second account.
        // The extras must therefore carry that account's id, not the first one's.
        profileWithInbox("2580");
        String profileId = profileWithInbox("2580",
                survey("{id:'s1',familyID:'F3'," + BERLIN + "}"),
                survey("{id:'s2',familyID:'F3'," + BERLIN + "}"));
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // Project, sample point and script: each tap picks the single row of its level.
        tap(rows(activity, 1), 0);
        tap(rows(activity, 1), 0);
        tap(rows(activity, 1), 0);
        assertTrue(shown(activity) instanceof ScriptListFragment);

        // The family report is opened from the toolbar menu of the instances level.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.family_quota_report_button_menu, 0);
        ShadowActivity.IntentForResult report = shadowOf(activity).getNextStartedActivityForResult();
        // The report and pay claims use the same request code, 10102, and differ only in the
        // page-type extra.
        assertEquals(10102, report.requestCode);
        assertEquals("QUOTA_REPORT_2", report.intent.getStringExtra("EXTRA_KET_SPECIAL_PAGE_TYPE"));
        // F3 is the familyID that both surveys carry.
        assertEquals("F3", report.intent.getStringExtra("EXTRA_KET_FAMILY_ID"));
        assertEquals(profileId, report.intent.getStringExtra("EXTRAKEY_PROFILE_ID"));

        activity.getToolbar().getMenu().performIdentifierAction(R.id.summary_report_button_menu, 0);
        Intent summary = shadowOf(activity).getNextStartedActivityForResult().intent;
        // s1 is the script's first instance, so the summary is for s1 rather than s2.
        assertEquals("s1", summary.getStringExtra("EXTRA_KET_FIRST_INSTANCE"));
        // Building ApplyActivity from the captured Intent shows how the extras become the report
        // URL: clientid=100 comes from clientID, objType=L with objID=L1 comes from locid, and
        // fid=F3 comes from familyID.
        ApplyActivity page = Robolectric.buildActivity(ApplyActivity.class, summary).setup().get();
        assertEquals("file:///android_asset/wwwEcsSummayReport/index.html?clientid=100&objType=L&objID=L1&fid=F3",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        // The page's JavaScript bridge, registered under the name MobiAudit, answers for client
        // 100, point L1 and family F3 with JSON whose storeId is L1.
        Object bridge = shadowOf((WebView) page.findViewById(R.id.webView1)).getJavascriptInterface("MobiAudit");
        assertTrue(((String) call(bridge, "getEcsSummaryReportDetails", "100", "L1", "F3")).contains("\"storeId\":\"L1\""));

        // Pay claims are in the activity's options menu, so clickMenuItem is used here instead of
        // the toolbar menu.
        shadowOf(activity).clickMenuItem(R.id.menu_pay_claims);
        ShadowActivity.IntentForResult claims = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10102, claims.requestCode);
        assertEquals("PAY_CLAIMS", claims.intent.getStringExtra("EXTRA_KET_SPECIAL_PAGE_TYPE"));
        assertEquals(profileId, claims.intent.getStringExtra("EXTRAKEY_PROFILE_ID"));
    }

    /** Back after the lock timeout asks for the PIN: a wrong one is refused, the right one unlocks. */
    @Test
    public void lockScreenRefusesAWrongPin() throws Exception {
        profileWithInbox("2580");
        // Pausing and stopping puts the main screen in the background, which starts the idle time
        // the lock checks.
        ActivityController<MobiAudit> main = Robolectric.buildActivity(MobiAudit.class).setup();
        main.pause().stop();
        // A real sleep just past the lock timeout. The test relies on the timeout being shorter
        // than 3.1 s.
        Thread.sleep(3100);
        // Returning to the foreground after the timeout makes MobiAudit start LockScreen for a
        // result.
        main.restart().start().resume();
        Intent lock = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());

        LockScreen screen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
        EditText pin = screen.findViewById(R.id.lockPinField);
        // 1111 is not the profile's PIN, 2580.
        pin.setText("1111");
        screen.findViewById(R.id.lockUnlockBtn).performClick();
        // A wrong PIN shows the error, empties the field and keeps the screen open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lockError).getVisibility());
        assertEquals("", pin.getText().toString());
        assertFalse(screen.isFinishing());
        snap(screen.getWindow().getDecorView(), "lock");

        // The right PIN finishes the screen with RESULT_UNLOCKED for the caller.
        pin.setText("2580");
        screen.findViewById(R.id.lockUnlockBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(LockScreen.RESULT_UNLOCKED, shadowOf(screen).getResultCode());
    }

    /** A signed-in profile without a PIN gets one on the lock screen, through CreatePinFragment. */
    @Test
    public void lockScreenCreatesTheMissingPin() throws Exception {
        // A null PIN leaves the profile without one. Marking the profile as signed in through
        // OAuth then makes the lock screen offer PIN creation.
        String id = profileWithInbox(null);
        ProfileManager.getInstance().setProfileOAuth(id, true);
        // The screen is built without an Intent, so it decides from the stored profile alone.
        LockScreen screen = Robolectric.buildActivity(LockScreen.class).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.lock_container) instanceof CreatePinFragment);
        // The PIN entry panel stays hidden while CreatePinFragment fills the lock container.
        assertEquals(View.GONE, screen.findViewById(R.id.lockPinPanel).getVisibility());
        snap(screen.getWindow().getDecorView(), "lockcreatepin");

        createPin(screen, "2580");
        assertEquals(LockScreen.RESULT_PIN_CREATED, shadowOf(screen).getResultCode());
        // The new PIN is stored on the existing profile. The count stays at 1, so no second
        // profile was made.
        assertEquals("2580", ProfileManager.getInstance().getProfile(id).getPIN());
        assertEquals(1, ProfileManager.getInstance().getProfileCount());
    }
}

/*
 * Shows a framework PreferenceScreen inside a support Fragment by building a PreferenceManager
 * through reflection and calling its hidden methods for inflating, reading and setting the root
 * screen, and for forwarding activity results, stop and destroy. onCreateView creates the manager
 * and the list layout, inflates the preference XML chosen by preferenceXml, localizes the labels,
 * installs the screen as root and hands it to the host activity. The list is bound through a
 * Handler message, so binding runs after the current work and is not queued twice. The chosen XML
 * id survives recreation through the saved state key "xml". Reflection failures are printed and
 * leave a null or unchanged result.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.settings.ListPreferenceWithValueForSummary;

import dialogs.DialogOwner;
import dialogs.FragmentHost;

import localization.Localizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SettingsFragment extends Fragment implements DialogOwner, FragmentHost {
    /**
     * Public so a caller can choose the XML before the view is created; onCreateView overrides it
     * with the saved value when there is one.
     */
    public int preferenceXml = R.xml.preference;
    /**
     * Created anew on each onCreateView and the target of every reflective call; if construction
     * fails it is null, each invoke then throws, and the catch blocks only print.
     */
    private PreferenceManager preferenceManager;
    /**
     * Cleared in onDestroy so that a pending bind message does nothing once the fragment is gone.
     */
    private View contentView;
    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * fragment; message 0 is the only one handled, and it binds the list.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                bindPreferenceScreen();
            }
        }
    };

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    private void bindPreferenceScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Binding needs both a root screen and an inflated view; if either is missing the call
        // does nothing and no retry is scheduled.
        if (preferenceScreen != null && contentView != null) {
            ListView listView = contentView.findViewById(android.R.id.list);
            preferenceScreen.bind(listView);
        }
    }

    private PreferenceManager createPreferenceManager() {
        try {
            // Uses the manager's hidden (Activity, int) constructor, passing the activity and 100
            // as given.
            Constructor constructor =
                    PreferenceManager.class.getDeclaredConstructor(
                            Activity.class, int.class);
            constructor.setAccessible(true);
            return (PreferenceManager) constructor.newInstance(getActivity(),
                    100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void scheduleBind() {
        // At most one bind message is pending at a time, so repeated calls before it runs cause
        // one bind.
        if (refreshHandler.hasMessages(0)) {
            return;
        }
        Message msg = refreshHandler.obtainMessage(0);
        msg.sendToTarget();
    }

    private void prepareInstructionsItem(Menu menu) {
        // findItem returns null when the menu lacks this id, so setTitle would then throw.
        MenuItem item = menu.findItem(R.id.menu_instructions);
        item.setTitle(getMyString("R.string.button_instructions"));
    }

    private void setupPreferenceSummaries(PreferenceScreen preferenceScreen) {
        //surveyDisplay
        ListPreferenceWithValueForSummary preference = (ListPreferenceWithValueForSummary) preferenceScreen.findPreference("pref_survey_display");

        // Each preference is looked up by key and skipped when missing; a preference of another
        // type makes the cast throw, which the catch in inflatePreferences prints, leaving the
        // rest unlabelled and the screen unapplied.
        if (preference != null) {
            preference.setTitle(getMyString("R.string.settings_survey_mode"));
            preference.setDialogTitle(getMyString("R.string.settings_survey_mode"));
            // Entries pair by index with the entry values set in the XML, so this order must match
            // theirs.
            preference.setEntries(new String[]{
                    getMyString("R.string.survey_display_question_by_question"),
                    getMyString("R.string.survey_display_section_by_section"),
                    getMyString("R.string.survey_display_full_survey")
            });
        }
        //swipes
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preferenceScreen.findPreference("pref_swipes");
        if (checkBoxPreference != null) {
            checkBoxPreference.setTitle(getMyString("R.string.settings_survey_nav"));
            checkBoxPreference.setSummary(getMyString("R.string.settings_title_survey_nav"));
        }
        //inboxType
        ListPreferenceWithValueForSummary listPreferenceWithValueForSummary = (ListPreferenceWithValueForSummary) preferenceScreen.findPreference("pref_inbox_view");
        if (listPreferenceWithValueForSummary != null) {
            listPreferenceWithValueForSummary.setTitle(getMyString("R.string.settings_inbox_items_type"));
            listPreferenceWithValueForSummary.setDialogTitle(getMyString("R.string.settings_inbox_items_type"));
            listPreferenceWithValueForSummary.setEntries(new String[]{
                    getMyString("R.string.inbox_view_detailed"),
                    getMyString("R.string.inbox_view_normal"),
                    getMyString("R.string.inbox_view_basic")
            });
        }
        //inbox notifications
        CheckBoxPreference inboxNotificationsPreference = (CheckBoxPreference) preferenceScreen.findPreference("pref_inbox_notifications");
        if (inboxNotificationsPreference != null) {
            inboxNotificationsPreference.setTitle(getMyString("R.string.title_settings_inbox_notification"));
            inboxNotificationsPreference.setSummary(getMyString("R.string.title_sub_settings_inbox_notification"));
        }
        //autosync
        ListPreferenceWithValueForSummary autoSyncPreference = (ListPreferenceWithValueForSummary) preferenceScreen.findPreference("pref_auto_sync");
        if (autoSyncPreference != null) {
            autoSyncPreference.setTitle(getMyString("R.string.settings_auto_sync"));
            autoSyncPreference.setDialogTitle(getMyString("R.string.settings_auto_sync"));
            // Three labels here, so the XML for this key must define three entry values in the
            // same order.
            autoSyncPreference.setEntries(new String[]{
                    getMyString("R.string.string_on"), // on
                    getMyString("R.string.string_off"), // off
                    getMyString("R.string.string_wi_fi_only") // wi-fi only
            });
        }
        //geofenceLockBar
        ListPreferenceWithValueForSummary geofencingPreference = (ListPreferenceWithValueForSummary) preferenceScreen.findPreference("pref_oo_geofencing");
        if (geofencingPreference != null) {
            geofencingPreference.setTitle(getMyString("R.string.settings_geofence"));
            geofencingPreference.setDialogTitle(getMyString("R.string.settings_geofence"));
            // Only on and off are offered, so two entry values are expected.
            geofencingPreference.setEntries(new String[]{
                    getMyString("R.string.string_on"), // on
                    getMyString("R.string.string_off") // off
            });
        }
    }

    /**
     *	Inflates preferences for selected preferenceXml resource
     */
    public void inflatePreferences(int xmlResourceId) {
        try {
            // Calls the manager's hidden inflateFromResource, passing the current root so that a
            // second call merges the new items into it; on the first call the root is null and a
            // new screen is built.
            Method inflateFromResourceMethod =
                    PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            inflateFromResourceMethod.setAccessible(true);
            PreferenceScreen preferenceScreen =
                    (PreferenceScreen) inflateFromResourceMethod.invoke(preferenceManager,
                            getActivity(), xmlResourceId, getPreferenceScreen());
            // Labels are localized before the screen is applied, so the first bind already shows
            // translated text.
            setupPreferenceSummaries(preferenceScreen);
            applyPreferenceScreen(preferenceScreen);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *	Getter for PreferenceScreen object stored in PreferenceManager.
     */
    public PreferenceScreen getPreferenceScreen() {
        try {
            // Reads the manager's hidden root field; returns null when nothing has been set or the
            // reflective call fails.
            Method getPreferenceScreenMethod =
                    PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            getPreferenceScreenMethod.setAccessible(true);
            return (PreferenceScreen) getPreferenceScreenMethod.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *	Sets given PreferenceScreen as root PreferenceScreen of PreferenceManager.
     */
    public void applyPreferenceScreen(PreferenceScreen preferenceScreen) {
        try {
            Method setPreferencesMethod =
                    PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            setPreferencesMethod.setAccessible(true);
            // The hidden setPreferences returns true only when the root actually changes, so
            // applying the same screen again schedules no bind.
            Boolean result = (Boolean) setPreferencesMethod.invoke(preferenceManager, preferenceScreen);
            if (result && preferenceScreen != null) {
                scheduleBind();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitle() {
        return Localizer.getInstance().getString("R.string.title_settings");
    }

    @Override
    public int getFragmentId() {
        return 30;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the manager so preferences that started an activity get their
        // answer.
        try {
            Method method =
                    PreferenceManager.class.getDeclaredMethod("dispatchActivityResult",
                            int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_fragment, menu);
        prepareInstructionsItem(menu);
        menu.removeItem(R.id.menu_instructions);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bind message runs only after this method returns, so it sees the view and screen set
        // below; the later scheduleBind calls in this method find it pending and add nothing.
        scheduleBind();
        // The preferred locale is applied before any label is looked up or inflated.
        BaseApplication.getInstance().applyPreferredLocale();
        if(savedInstanceState!=null) {
            // Restores the XML chosen before recreation, saved under the same "xml" key in
            // onSaveInstanceState.
            preferenceXml = savedInstanceState.getInt("xml");
        }
        preferenceManager = createPreferenceManager();
        // Inflated with no parent; the fragment machinery attaches the returned view.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.preference_list_content, null);
        View listView = contentView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // This needs both the manager and the content view from the lines above.
        inflatePreferences(preferenceXml);
        scheduleBind();
        ((PreferenceHost)getActivity()).setupPreferenceScreen(getPreferenceScreen(), preferenceXml);
        setHasOptionsMenu(true);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the view first makes any bind message still queued a no-op.
        contentView = null;
        try {
            Method dispatchMethod =
                    PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            dispatchMethod.setAccessible(true);
            // Lets the manager notify its registered listeners that the host is being destroyed.
            dispatchMethod.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_instructions) {
            ((MobiAudit) getActivity()).showContactDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the chosen XML id so onCreateView can rebuild the same screen.
        outState.putInt("xml", preferenceXml);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Method stopMethod =
                    PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            stopMethod.setAccessible(true);
            // Forwards the stop to the manager's registered listeners on every stop, not only
            // before destroy.
            stopMethod.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the hosting activity, which receives the root screen and the XML id it came
     * from each time the view is created.
     */
    public interface PreferenceHost {
        void setupPreferenceScreen(PreferenceScreen root, int xmlId);
    }
}

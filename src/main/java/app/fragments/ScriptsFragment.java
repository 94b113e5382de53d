/*
 * Lists scripts and routes a tap either to a survey or to the next list fragment. When
 * isWithOneInstanceThatIsNotTemplate holds, the script's first instance opens directly or through
 * selectSurvey, depending on its evaluation type. Any other script is stored in SurveyListModel
 * before the activity advances. The options menu launches ApplyActivity for a backcheck, a quota
 * report or self-assignment. Each launch passes the model's current project and sample point and
 * the first active profile as extras, and the quota report can be refused with an error dialog
 * during a sync.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyListModel;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.BaseApplication;

import dialogs.DialogOwner;
import dialogs.FragmentHost;
import dialogs.MessageDialog;

import app.modules.ScriptAdapter;
import app.modules.SurveyListFragment;

import api.AppSession;

import localization.Localizer;

public class ScriptsFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

    @Override
    public String getTitle() {
        return Localizer.getInstance().getString("R.string.title_scripts");
    }

    @Override
    public int getFragmentId() {
        // Adds 10 to the base fragment id, so a base of 4 gives 14.
        return getFragmentIntId() + 10;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scripts_list_fragment, menu);

        // Each of the three items gets a localized title and a click listener that returns true.
        // Because the listener returns true, the selection is handled here rather than in
        // onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.backcheck_button_menu);
        item.setTitle(getMyString("R.string.backcheck_button"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                startBackcheck();
                return true;
            }
        });

        item = menu.findItem(R.id.quota_report_button_menu);
        item.setTitle(getMyString("R.string.progress_report"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                startQuotaReport();
                return true;
            }
        });

        item = menu.findItem(R.id.self_assign_button_menu);
        // Unlike the two titles above, this key has no R.string. prefix.
        item.setTitle(getMyString("title_self_assign"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                startSelfAssign();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        setAdapter(new ScriptAdapter(this));
        View view = inflater.inflate(R.layout.inbox_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Script script = (Script) getAdapter().getItem(position);
        if (script.isWithOneInstanceThatIsNotTemplate()) {
            Survey surveyInstance = script.getFirstInstance();
            // The evaluation type is a nullable object, so the null check comes first and
            // comparing it with 2003 or 2007 never unboxes null.
            boolean openDirectly = false;
            // Evaluation types 2003 and 2007 are opened directly
            if (surveyInstance.getEvaluationTypeID() != null &&
                    (surveyInstance.getEvaluationTypeID() == 2003
                    || surveyInstance.getEvaluationTypeID() == 2007)) {
                openDirectly = true;
            }
            if (openDirectly) {
                openSurvey(surveyInstance, false);
            } else {
                // Any type other than 2003 or 2007, including a null type, goes through the
                // superclass's selectSurvey instead.
                super.selectSurvey(surveyInstance);
            }
        } else {
            SurveyListModel.getInstance().setScript(script);
            ((MobiAudit) getActivity()).openNextFragment(getFragmentIntId());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void reloadIfEmpty() {
        // An empty list returns to the inbox, and the superclass reload still runs afterwards.
        if (getAdapter().getCount() == 0) {
            ((MobiAudit) getActivity()).openInbox(true);
        }
        super.reloadIfEmpty();
    }

    private void startBackcheck(){
        // Assumes the model already holds a project and a sample point and that at least one
        // profile is active. A null project or sample point, or an empty profile list, throws
        // before the activity starts.
        Project activeProject = SurveyListModel.getInstance().getProject();
        SamplePoint activeSamplePoint = SurveyListModel.getInstance().getSamplePoint();
        Profile activeProfile = ProfileManager.getInstance().getActiveProfiles().get(0);

        Intent intent = new Intent(getActivity(), ApplyActivity.class);
        // Sets the special-page flag but no page type, unlike startSpecialPage.
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        intent.putExtra("EXTRA_KET_CLIENT_ID", activeProject.getId());
        intent.putExtra("EXTRA_KET_LOCATION_ID", activeSamplePoint.getLocID());
        intent.putExtra("EXTRAKEY_PROFILE_ID", activeProfile.getId());
        // Started through the activity with request code 10102, the same code startSpecialPage
        // uses, so the result reaches the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 10102);
    }

    private void startSpecialPage(ApplyActivity.SpecialPageType specialPageType){
        Project activeProject = SurveyListModel.getInstance().getProject();
        SamplePoint activeSamplePoint = SurveyListModel.getInstance().getSamplePoint();
        Profile activeProfile = ProfileManager.getInstance().getActiveProfiles().get(0);

        Intent intent = new Intent(getActivity(), ApplyActivity.class);
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        // The page type is passed as its enum constant name, for example QUOTA_REPORT_1 or
        // SELF_ASSIGN.
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", specialPageType.name());
        intent.putExtra("EXTRA_KET_CLIENT_ID", activeProject.getId());
        intent.putExtra("EXTRA_KET_LOCATION_ID", activeSamplePoint.getLocID());
        intent.putExtra("EXTRAKEY_PROFILE_ID", activeProfile.getId());
        getActivity().startActivityForResult(intent, 10102);
    }

    private void startQuotaReport(){
        // Quota support is read from the inbox of the first active profile.
        Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);
        // The quota report is unavailable while a sync is running
        if (InboxStore.getInstance().getInbox(profile.getId()).isQuotasSupport() && AppSession.getInstance().syncInProgress) {
            // The report is blocked only when both conditions hold, so an inbox without quota
            // support opens it even during a sync.
            showError(getMyString("R.string.message_error_syncing"));
            return;
        }

        startSpecialPage(ApplyActivity.SpecialPageType.QUOTA_REPORT_1);
    }

    private void startSelfAssign(){
        startSpecialPage(ApplyActivity.SpecialPageType.SELF_ASSIGN);
    }

    private void showError(String message){
        showErrorDialog(message, null);
    }

    private void showErrorDialog(String message, final Exception exception){
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(getMyString("R.string.title_error"));
        dialog.setMessage(message);
        // The exception may be null, as it is when showError calls this.
        dialog.setException(exception);

        dialog.setButtonText(getMyString("R.string.button_ok"));

        dialog.show(getActivity().getSupportFragmentManager(), "message_error");
    }

    /**
     * Looks up the key exactly as given, and callers here mix keys with and without an R.string.
     * prefix.
     */
    private String getMyString(String key){
        return Localizer.getInstance().getString(key);
    }

}

/*
 * Lists the surveys of the script chosen in the shared SurveyListModel and passes a clicked one to
 * the base class's selectSurvey. Its two menu entries start ApplyActivity as a special page,
 * passing the project, sample point and the script's first instance from the model. The model must
 * therefore hold a script, project and sample point before either entry is used.
 */
package fragments;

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
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListModel;
import com.cylara.mobiaudit.opportunities.ApplyActivity;

import app.modules.SurveyAdapter;
import app.modules.SurveyListFragment;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import localization.Localizer;

/**
 * The survey instances (and templates) of the selected script; a click opens StartSurveyDialog.
 * Its menu opens the script family's progress report and the summary report of its first instance.
 */
public class ScriptListFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

    @Override
    public String getTitle() {
        // With no script selected yet, the title falls back to the localized generic surveys
        // title.
        return SurveyListModel.getInstance().getScript() != null
                ? SurveyListModel.getInstance().getScript().getNameUnescaped()
                : Localizer.getInstance().getString("R.string.title_surveys");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Both items are looked up by id in the menu just inflated, so the menu resource must
        // define them or findItem returns null.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.script_list_fragment, menu);

        MenuItem item = menu.findItem(R.id.family_quota_report_button_menu);
        // Titles come from Localizer rather than the menu resource, so they follow the app's own
        // text table.
        item.setTitle(Localizer.getInstance().getString("R.string.title_family_progress_report"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                startSpecialPage(ApplyActivity.SpecialPageType.QUOTA_REPORT_2);
                return true;
            }
        });

        item = menu.findItem(R.id.summary_report_button_menu);
        item.setTitle(Localizer.getInstance().getString("R.string.title_summary_report"));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                startSpecialPage(ApplyActivity.SpecialPageType.ECS_SUMMARY_REPORT);
                return true;
            }
        });
    }

    /**
     * As ScriptsFragment starts the location-level pages, with the family and first instance of the
     * selected script.
     */
    private void startSpecialPage(ApplyActivity.SpecialPageType specialPageType) {
        SurveyListModel model = SurveyListModel.getInstance();
        // Everything below reads the model without null checks: a missing script, sample point,
        // first instance or profile throws NullPointerException.
        Survey firstInstance = model.getScript().getFirstInstance();

        Intent intent = new Intent(getActivity(), ApplyActivity.class);
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        // The page type is sent as the enum constant's name, e.g. "QUOTA_REPORT_2".
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", specialPageType.name());
        intent.putExtra("EXTRA_KET_CLIENT_ID", model.getProject().getId());
        intent.putExtra("EXTRA_KET_LOCATION_ID", model.getSamplePoint().getLocID());
        intent.putExtra("EXTRA_KET_FAMILY_ID", firstInstance.getFamilyID());
        intent.putExtra("EXTRA_KET_FIRST_INSTANCE", firstInstance.getId());
        intent.putExtra("EXTRAKEY_PROFILE_ID", firstInstance.getProfile().getId());
        // Started through the activity, so the result for request code 10102 goes to the
        // activity's onActivityResult and not to this fragment.
        getActivity().startActivityForResult(intent, 10102);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        setAdapter(new SurveyAdapter(this));
        // Inflates the same layout as InboxFragment.
        View view = inflater.inflate(R.layout.inbox_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's item is cast to Survey, so the adapter must hold only surveys.
        selectSurvey((Survey) getAdapter().getItem(position));
    }
}

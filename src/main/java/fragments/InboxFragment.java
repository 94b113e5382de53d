/*
 * Lists projects through ProjectAdapter. A click stores the chosen project in the shared
 * SurveyListModel and then asks the hosting activity to open the next screen.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.SurveyListModel;

import app.modules.ProjectAdapter;
import app.modules.SurveyListFragment;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import localization.Localizer;

/**
 * The top of the inbox: one row per project (client). A click selects the project and opens the
 * first level of MobiAuditApplication.pluginClasses for the templates client "997", the sample
 * points otherwise.
 */
public class InboxFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

    @Override
    public String getTitle() {
        return Localizer.getInstance().getString("R.string.title_inbox");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setAdapter(new ProjectAdapter(this));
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
        Project project = (Project) getAdapter().getItem(position);
        if (project.isClosed()) {
            // A closed project ignores the click: nothing is stored and no screen opens.
            return;
        }
        // Stored before the activity is asked for the next screen, which gets -1 for the id "997"
        // and 0 for any other id, e.g. "12" gives 0. The host activity must be of the cast class,
        // or the cast throws.
        SurveyListModel.getInstance().setProject(project);
        ((MobiAudit) getActivity()).openNextFragment("997".equals(project.getId()) ? -1 : 0);
    }
}

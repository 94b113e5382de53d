/*
 * Shows the list of projects at the top level of the inbox drill-down, backed by the
 * SurveyListModel singleton. The constructor clears the project, sample point and script
 * selections in the model, reads the client summaries, registers itself as an update listener and
 * sets the hosting activity's inbox badge to the project count. onChanged reads the list again,
 * refreshes the badge and the view while the fragment is attached, and asks the fragment to update
 * its empty view when no projects remain. Closed projects are drawn disabled and faded.
 */
package app.modules;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;

import localization.Localizer;

public class ProjectAdapter extends ListBaseAdapter implements SurveyListModel.UpdateListener {
    ArrayList<Project> projects;
    /**
     * A zero-length alpha animation from 0.5 to 0.5 with fillAfter holds a row at half opacity;
     * one instance is shared by every closed row.
     */
    protected AlphaAnimation fadeAnimation;
    private SurveyListFragment fragment;
    private LayoutInflater inflater;

    public ProjectAdapter(SurveyListFragment fragment) {
        super();
        fadeAnimation = new AlphaAnimation(0.5f, 0.5f);
        fadeAnimation.setDuration(0);    // Make animation instant
        fadeAnimation.setFillAfter(true); // Tell it to persist after the animation ends
        // Resetting all three selections puts the model back at the project level before the
        // summaries are read.
        SurveyListModel.getInstance().setProject(null);
        SurveyListModel.getInstance().setSamplePoint(null);
        SurveyListModel.getInstance().setScript(null);
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        projects = SurveyListModel.getInstance().getClientSummaries();
        SurveyListModel.getInstance().addUpdateListener(this);
        ((MobiAudit) fragment.getActivity()).setInboxBadge(projects.size());
    }

    private String translate(String label) {
        return Localizer.getInstance().getString(label);
    }

    @Override
    public void onChanged() {
        projects = SurveyListModel.getInstance().getClientSummaries();
        FragmentActivity act = fragment.getActivity();
        // getActivity is null while the fragment is detached; the badge and refresh are skipped
        // then, but the empty-view check below still runs.
        if(act != null) {
            ((MobiAudit) act).setInboxBadge(projects.size());
            notifyDataSetChanged();
        }
        if(getCount() == 0) {
            fragment.updateEmptyView();
        }
    }

    @Override
    public Project getItem(int pos) {
        return projects.get(pos);
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids only hold for the current list contents.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.project_list_item, null);
        TextView title = row.findViewById(R.id.projectTitle);
        TextView subtitle = row.findViewById(R.id.projectSubTitle);
        Project project = getItem(pos);
        title.setText(Html.fromHtml(project.getNameUnescaped()));
        // The subtitle is the localized label, a space and the count, so a label of "Points" and 4
        // sample points give "Points 4".
        subtitle.setText(String.format(translate("R.string.label_sample_points") + " %d", project.getSamplePoints()));
        // A closed project disables the row, replaces the count with the red closed text and
        // applies the fade; an open row is enabled and has any animation cleared.
        if (project.isClosed()) {
            row.setEnabled(false);
            subtitle.setText(Html.fromHtml("<font color='red'>" + translate("R.string.lable_closed_project") + "</font>"));
            row.startAnimation(fadeAnimation);
        } else {
            row.setEnabled(true);
            row.clearAnimation();
        }
        return row;
    }
}

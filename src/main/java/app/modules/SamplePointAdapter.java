/*
 * Shows the sample points of the project selected in the SurveyListModel singleton. The
 * constructor clears the sample point and script selections, sets the model's sort mode to name
 * A–Z, reads the sample points, registers as an update listener, sets the inbox badge to their
 * count and captures the selected project. onChanged reloads the list and refreshes badge and view
 * while attached, then asks the fragment for its empty view if nothing is left. For projects that
 * are not replicable, each row shows a due date and uses an overdue layout once its minimum due
 * date has passed.
 */
package app.modules;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;
import java.util.Date;

import localization.Localizer;

public class SamplePointAdapter extends ListBaseAdapter implements SurveyListModel.UpdateListener {
    ArrayList<SamplePoint> samplePoints;
    private SurveyListFragment fragment;
    private LayoutInflater inflater;
    /**
     * Captured once in the constructor; every row is drawn against this project even if the
     * model's selection changes later.
     */
    private final Project project;

    public SamplePointAdapter(SurveyListFragment fragment) {
        super();
        SurveyListModel.getInstance().setSamplePoint(null);
        SurveyListModel.getInstance().setScript(null);
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        // The sort mode is reset to name A–Z each time this adapter is created, before the list is
        // read.
        SurveyListModel.getInstance().setSortMode(R.id.sort_name_az);
        samplePoints = SurveyListModel.getInstance().getSamplePoints();
        SurveyListModel.getInstance().addUpdateListener(this);
        ((MobiAudit) fragment.getActivity()).setInboxBadge(samplePoints.size());
        project = SurveyListModel.getInstance().getProject();
    }

    @Override
    public void onChanged() {
        samplePoints = SurveyListModel.getInstance().getSamplePoints();
        FragmentActivity act = fragment.getActivity();
        // Badge and refresh need an attached activity; the empty-view check runs either way.
        if(act != null) {
            ((MobiAudit) act).setInboxBadge(samplePoints.size());
            notifyDataSetChanged();
        }
        if(getCount() == 0) {
            fragment.updateEmptyView();
        }
    }

    @Override
    public SamplePoint getItem(int pos) {
        return samplePoints.get(pos);
    }

    public String translate(String label) {
        return Localizer.getInstance().getString(label);
    }

    @Override
    public int getCount() {
        return samplePoints.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        SamplePoint samplePoint = getItem(pos);
        // Overdue needs a non-replicable project and a non-null minimum due date strictly earlier
        // than now in milliseconds; a due time of 10:00 checked at 10:01 is overdue, and a null
        // date is never overdue.
        boolean overdue = !project.isHasReplicable() && samplePoint.getMinDueDate() != null && samplePoint.getMinDueDate().getTime() < new Date().getTime();
        // The overdue state chooses the layout, so both layouts must provide the ids looked up
        // below.
        View row = inflater.inflate(overdue ? R.layout.project_list_item_overdue : R.layout.project_list_item, null);
        TextView title = row.findViewById(R.id.projectTitle);
        TextView subtitle = row.findViewById(R.id.projectSubTitle);
        View dueDateContainer = row.findViewById(R.id.dueDateContainer);
        title.setText(Html.fromHtml(samplePoint.getLocID()));
        subtitle.setText(Html.fromHtml(samplePoint.getLocationUnescaped()));

        // For replicable projects the due date container keeps whatever visibility the layout
        // gives it.
        if (!project.isHasReplicable()) {
            dueDateContainer.setVisibility(View.VISIBLE);
            TextView overdueLabel = row.findViewById(R.id.overdueLabel);
            TextView dueDateLabel = row.findViewById(R.id.dueDateLabel);

            // Not overdue hides the overdue label; overdue keeps its inflated visibility and sets
            // the upper-cased localized text.
            if (!overdue) {
                overdueLabel.setVisibility(View.GONE);
            } else {
                overdueLabel.setText(translate("ma_label_overdue").toUpperCase());
            }
            dueDateLabel.setText(translate("ma_label_duedate"));
            ((TextView) row.findViewById(R.id.dueDate)).setText(samplePoint.getDateForView());
        }

        return row;
    }
}

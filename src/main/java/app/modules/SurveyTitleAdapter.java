/*
 * Shows the template surveys of the SurveyListModel singleton as title-only rows. The constructor
 * clears the project, sample point and script selections, reads the templates, registers as an
 * update listener and sets the inbox badge to their count. onChanged reloads the templates,
 * updates badge and view only while the fragment's activity is attached and of the type the cast
 * needs, and asks the fragment for its empty view when none remain.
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
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;

public class SurveyTitleAdapter extends ListBaseAdapter implements SurveyListModel.UpdateListener {
    ArrayList<Survey> surveys;
    protected AlphaAnimation fadeAnimation;
    private SurveyListFragment fragment;
    private LayoutInflater inflater;

    public SurveyTitleAdapter(SurveyListFragment fragment) {
        super();
        fadeAnimation = new AlphaAnimation(0.5f, 0.5f);
        fadeAnimation.setDuration(0);    // Make animation instant
        fadeAnimation.setFillAfter(true); // Tell it to persist after the animation ends
        SurveyListModel.getInstance().setProject(null);
        SurveyListModel.getInstance().setSamplePoint(null);
        SurveyListModel.getInstance().setScript(null);
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        surveys = SurveyListModel.getInstance().getTemplates();
        SurveyListModel.getInstance().addUpdateListener(this);
        ((MobiAudit) fragment.getActivity()).setInboxBadge(surveys.size());
    }

    @Override
    public void onChanged() {
        surveys = SurveyListModel.getInstance().getTemplates();
        FragmentActivity act = fragment.getActivity();
        // The instanceof test also fails for null, so badge and refresh run only with an activity
        // the cast accepts.
        if(act != null && act instanceof MobiAudit) {
            ((MobiAudit) act).setInboxBadge(surveys.size());
            notifyDataSetChanged();
        }
        if(getCount() == 0) {
            fragment.updateEmptyView();
        }
    }

    @Override
    public Survey getItem(int pos) {
        return surveys.get(pos);
    }

    @Override
    public int getCount() {
        return surveys.size();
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
        // Rows show only the template's unescaped family name, parsed as HTML.
        subtitle.setVisibility(View.GONE);
        title.setText(Html.fromHtml(getItem(pos).getFamilyNameUnescaped()));
        return row;
    }
}

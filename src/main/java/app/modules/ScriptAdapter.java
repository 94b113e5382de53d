/*
 * Shows the scripts of the selected sample point from the SurveyListModel singleton. The
 * constructor clears the script selection, reads the scripts, registers as an update listener and
 * sets the inbox badge to their count; onChanged reloads, refreshes badge and view while attached,
 * and requests the empty view when none remain. Each row is either a full survey row for the
 * script's first instance, bound through the base class, or a plain title row, depending on
 * isWithOneInstanceThatIsNotTemplate.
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
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;

public class ScriptAdapter extends BaseSurveyAdapter implements SurveyListModel.UpdateListener {
    ArrayList<Script> scripts;
    private SurveyListFragment fragment;
    private LayoutInflater inflater;

    public ScriptAdapter(SurveyListFragment fragment) {
        super();
        SurveyListModel.getInstance().setScript(null);
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        scripts = SurveyListModel.getInstance().getScripts();
        SurveyListModel.getInstance().addUpdateListener(this);
        ((MobiAudit) fragment.getActivity()).setInboxBadge(scripts.size());
    }


    @Override
    public void onChanged() {
        scripts = SurveyListModel.getInstance().getScripts();
        FragmentActivity act = fragment.getActivity();
        // Badge and refresh need an attached activity; the empty-view check runs either way.
        if(act != null) {
            ((MobiAudit) act).setInboxBadge(scripts.size());
            notifyDataSetChanged();
        }
        if(getCount() == 0) {
            fragment.updateEmptyView();
        }
    }

    @Override
    public Script getItem(int pos) {
        return scripts.get(pos);
    }

    @Override
    public int getCount() {
        return scripts.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = null;
        Script script = getItem(pos);
        // The instance layout is needed here because bindButtonLabels and bindSurveyRow look up
        // its submit, accept and status widgets.
        if (script.isWithOneInstanceThatIsNotTemplate()) {
            row = inflater.inflate(R.layout.instance_list_item, null);
            bindButtonLabels(row);
            // The script name becomes the title prefix, so name "Store A" and inbox id 17 show
            // "Store A - 17".
            bindSurveyRow(row, script.getFirstInstance(), fragment, script.getNameUnescaped() + " - ");
        } else {
            row = inflater.inflate(R.layout.project_list_item, null);
            TextView title = row.findViewById(R.id.projectTitle);
            TextView subtitle = row.findViewById(R.id.projectSubTitle);
            title.setText(Html.fromHtml(script.getNameUnescaped()));
            // Plain script rows show only the name; the subtitle is hidden.
            subtitle.setVisibility(View.GONE);
        }
        return row;
    }
}

/*
 * Shows the filtered surveys of the SurveyListModel singleton, where template entries become a
 * new-interview action row and all others a full survey row bound through the base class. The
 * adapter tracks whether more than one template is in the list; only then does the new-interview
 * label also carry the template's name. The constructor and onChanged both read the filtered
 * surveys and set the inbox badge; onChanged also recomputes the template flag before refreshing
 * and asks the fragment for its empty view when the list is empty.
 */
package app.modules;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;

import localization.Localizer;

public class SurveyAdapter extends BaseSurveyAdapter implements SurveyListModel.UpdateListener {
    SurveyListFragment fragment;
    ArrayList<Survey> surveys;
    private LayoutInflater inflater;
    /**
     * True when the current list holds two or more templates; read by getView to choose the
     * new-interview label.
     */
    private boolean multipleTemplates;

    public SurveyAdapter(SurveyListFragment fragment) {
        super();
        inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        surveys = SurveyListModel.getInstance().getFilteredSurveys();
        SurveyListModel.getInstance().addUpdateListener(this);
        ((MobiAudit) fragment.getActivity()).setInboxBadge(surveys.size());
        // Computed from the list as it stands; onChanged computes it again with the new list.
        multipleTemplates = hasMultipleTemplates();
    }

    private String translate(String label) {
        return Localizer.getInstance().getString(label);
    }

    /**
     * Counts templates and stops at the second; [template, survey, template] returns true at index
     * 2, while one template or an empty list returns false.
     */
    private boolean hasMultipleTemplates() {
        boolean multiple = false;
        int templatesFound = 0;
        Survey currentSurvey;
        for (int c = 0; c < surveys.size(); c++) {
            currentSurvey = surveys.get(c);
            // The counter only increments for non-null templates because of the short-circuit
            // order.
            if (currentSurvey != null && currentSurvey.isTemplate() && ++templatesFound > 1) {
                multiple = true;
                break;
            }
        }
        return multiple;
    }

    @Override
    public void onChanged() {
        surveys = SurveyListModel.getInstance().getFilteredSurveys();
        // Recomputed before notifyDataSetChanged so redrawn rows see the flag for the new list.
        multipleTemplates = hasMultipleTemplates();
        FragmentActivity act = fragment.getActivity();
        if(act != null) {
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
        return pos;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View row = null;
        Survey s = getItem(pos);
        // A null entry produces no row.
        if (s == null) {
            return null;
        }
        if (s.isTemplate()) {
            row = inflater.inflate(R.layout.instance_list_item_new_interview, null);
            Button buttonNewInterview = row.findViewById(R.id.lableNewInstance);
            String actionTitle = translate("R.string.button_new_interview");
            // With one template the button shows only the action text; with several it shows the
            // action, a line break and the template name at 75% size.
            if (!multipleTemplates) {
                buttonNewInterview.setText(actionTitle);
            } else {
                SpannableString actionDetails = new SpannableString(s.getUnescapedName());
                actionDetails.setSpan(new RelativeSizeSpan(0.75f), 0, actionDetails.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                buttonNewInterview.setText(TextUtils.concat(actionTitle, "\n", actionDetails));
            }
            // The button itself does not handle clicks.
            buttonNewInterview.setClickable(false);

        } else {
            row = inflater.inflate(R.layout.instance_list_item, null);
            bindButtonLabels(row);
            // An empty prefix leaves the title as the bare inbox id.
            bindSurveyRow(row, s, fragment, "");
        }
        return row;
    }
}

/*
 * Binds the shared widgets of a single survey row for the list adapters that show survey
 * instances: the submit and accept buttons, the progress indicator, the returned and status
 * labels, and the custom properties text. Callers inflate the instance row layout, call
 * bindButtonLabels for the localized button texts, then call bindSurveyRow with the list fragment,
 * which becomes the click listener of the shown buttons. The survey travels to that listener as
 * the button's tag. All texts are resolved through the Localizer singleton from label keys.
 */
package app.modules;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;

import java.util.List;

import localization.Localizer;

public abstract class BaseSurveyAdapter extends ListBaseAdapter {
    /**
     * Label keys passed here are literal strings such as "R.string.button_submit", not resource
     * ids.
     */
    private String translate(String label) {
        return Localizer.getInstance().getString(label);
    }

    /**
     * The prefix is put before the inbox id ahead of HTML parsing, so a prefix of "Name - " and an
     * id of 42 give the title "Name - 42". Every widget's visibility is set on each path, except
     * submit and accept, which are only shown on the paths that also attach the listener and tag.
     */
    protected void bindSurveyRow(View row, Survey survey, SurveyListFragment controller, String prefix) {
        TextView title = row.findViewById(R.id.projectTitle);
        TextView subtitle = row.findViewById(R.id.projectSubTitle);
        TextView customPropertiesLabel = row.findViewById(R.id.customProperties);
        title.setText(Html.fromHtml(prefix + survey.getIdForInbox()));
        subtitle.setText(Html.fromHtml(survey.getTimestampString()));
        Button surveySubmit = row.findViewById(R.id.surveySubmit);
        Button surveyAccept = row.findViewById(R.id.surveyAccept);
        View actionsSeparator = row.findViewById(R.id.actions_separator);
        View surveySubmitting = row.findViewById(R.id.submittingProgress);
        // Hidden first so that a null stat, or a survey already being submitted, leaves the submit
        // button hidden.
        surveySubmit.setVisibility(View.GONE);
        if (survey.getStat() != null) {
            // Submit qualifies for stat "complete", or for any other non-empty stat when
            // allowSendIncomplete is "1"; an empty stat never qualifies, even with "1".
            if (survey.getStat().equals("complete") || ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) {
                if(!survey.submitting) {
                    surveySubmit.setVisibility(View.VISIBLE);
                    surveySubmit.setOnClickListener(controller);
                    // The tag holds the survey, so the shared listener can get it back from the
                    // clicked view.
                    surveySubmit.setTag(survey);
                }
            } else {
                surveySubmit.setVisibility(View.GONE);
            }

        }

        TextView surveyReturnedToShopper = row.findViewById(R.id.surveyReturnedToShopper);
        if (survey.isReturnedToShopper()) {
            surveyReturnedToShopper.setVisibility(View.VISIBLE);
            surveyReturnedToShopper.setText(translate("message_returned_to_shopper"));
        } else {
            surveyReturnedToShopper.setVisibility(View.GONE);
        }
        // While the submitting flag is set the progress view shows and, by the check above, submit
        // stays hidden.
        if(survey.submitting) {
            surveySubmitting.setVisibility(View.VISIBLE);
        } else {
            surveySubmitting.setVisibility(View.GONE);
        }
        // Only the accept button sets this flag, so the separator shows exactly when accept is
        // shown.
        boolean someButtonShown=false;
        if (survey.isAcceptanceRequired()) {
            surveyAccept.setVisibility(View.VISIBLE);
            surveyAccept.setOnClickListener(controller);
            surveyAccept.setTag(survey);
            someButtonShown = true;
        } else {
            surveyAccept.setVisibility(View.GONE);
        }

        if (someButtonShown) {
            actionsSeparator.setVisibility(View.VISIBLE);
        } else {
            actionsSeparator.setVisibility(View.GONE);
        }

        TextView interviewStatus = row.findViewById(R.id.interviewStatus);
        // Status is shown only when work is "1": saved with shouldSubmitOnCompleted gives
        // completed_not_uploaded, saved without it gives suspended_not_uploaded, and not saved
        // keeps suspended_uploaded.
        if("1".equals(survey.getWork())) {
            String labelKey = "R.string.label_status_suspended_uploaded";
            if(survey.getSaved()) {
                if(survey.isShouldSubmitOnCompleted()) {
                    labelKey = "R.string.label_status_completed_not_uploaded";
                } else {
                    labelKey = "R.string.label_status_suspended_not_uploaded";
                }
            }
            interviewStatus.setText(translate(labelKey));
            interviewStatus.setVisibility(View.VISIBLE);
        } else {
            interviewStatus.setVisibility(View.GONE);
        }

        List<CustomProperty> customPropertiesList = survey.getCustomProperties();
        // A null or empty property list, or a null formatted string, hides the label.
        if (customPropertiesList != null && customPropertiesList.size() > 0) {
            String customProperties = survey.getCustomPropertiesString();
            if (customProperties != null) {
                customPropertiesLabel.setVisibility(View.VISIBLE);
                customPropertiesLabel.setText(Html.fromHtml(customProperties));
            } else {
                customPropertiesLabel.setVisibility(View.GONE);
            }
        } else {
            customPropertiesLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the localized labels of the three action widgets; the submitting widget reuses the
     * submit label.
     */
    protected void bindButtonLabels(View row) {
        Button surveySubmit = row.findViewById(R.id.surveySubmit);
        Button surveyAccept = row.findViewById(R.id.surveyAccept);
        Button surveySubmitting = row.findViewById(R.id.surveySubmitting);


        surveySubmit.setText(translate("R.string.button_submit"));

        surveyAccept.setText(translate("R.string.button_accept"));

        surveySubmitting.setText(translate("R.string.button_submit"));    }


}

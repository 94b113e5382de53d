/*
 * Confirms the start of a survey: it shows client, survey name, location, inbox id and custom
 * properties, and offers Start (or Resume), Practice and Cancel. Callers must set the controller
 * and survey before the dialog is shown; without a survey the view is not built and the dialog
 * dismisses itself. Start opens the survey through the controller in normal mode, and Practice
 * first shows a warning confirmation whose confirm button opens it in practice mode; both paths
 * dismiss this dialog. Template surveys whose start date has not passed get a disabled Start
 * button and a warning message showing that date.
 */
package app.modules;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;

import java.util.List;

import dialogs.SharedListenerConfirmDialog;
import dialogs.MessageDialog;
import localization.Localizer;
import util.DateFormatter;
import util.RequestUtil;

public class StartSurveyDialog extends DialogFragment {
    /**
     * Held only in fields, not in the fragment's arguments, so a dialog recreated by the framework
     * has both as null.
     */
    private SurveyListFragment controller;
    private Survey survey;

    private String getMyString(String label) {
        return Localizer.getInstance().getString(label);
    }

    private void setupLayoutStrings(View v) {
        ((Button) v.findViewById(R.id.buttonStart)).setText(getMyString("R.string.button_start"));
        ((Button) v.findViewById(R.id.buttonPractice)).setText(getMyString("R.string.button_practice"));
        ((Button) v.findViewById(R.id.buttonCancel)).setText(getMyString("R.string.button_cancel"));
    }

    public void setController(SurveyListFragment controller) {
        this.controller = controller;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    /**
     * The confirm listener is set through a static setter on the dialog class rather than on
     * confirmDialog itself.
     */
    protected void showPracticeConfirmation() {
        SharedListenerConfirmDialog confirmDialog = SharedListenerConfirmDialog.newInstance();
        confirmDialog.setTitle(getMyString("R.string.title_warning"));
        confirmDialog.setMessage(getMyString("R.string.message_enter_practice"));
        confirmDialog.setConfirmText(getMyString("R.string.button_ok"));
        confirmDialog.setCancelText(getMyString("R.string.button_cancel"));
        SharedListenerConfirmDialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming starts in practice mode, which also dismisses this start dialog.
                startSurvey(true);
            }
        });
        confirmDialog.show(getFragmentManager(), "CONFIRM_PRACTICE");
    }

    /**
     * Requires a controller to have been set; the survey is opened with a null third argument and
     * the dialog is closed afterwards.
     */
    protected void startSurvey(boolean practice) {
        controller.openSurvey(survey, practice, null);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The preferred locale is applied before the dialog and its strings are built.
        BaseApplication.getInstance().applyPreferredLocale();
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        // Width is 90% of the activity's decor width, truncated to int and capped at maxWidth:
        // 1000 px gives 900, but with a 800 px cap gives 800.
        double width = getActivity().getWindow().getDecorView().getWidth() * 0.9;
        width = (int)width <= maxWidth ? (int)width : maxWidth;
        dialog.getWindow().setLayout((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Hides the title view if the dialog style provides one.
        View v = dialog.findViewById(R.id.title);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a survey there is nothing to show, so the dialog closes and no view is returned.
        if (survey == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.start_survey_dialog, container, false);
        setupLayoutStrings(v);
        TextView projectTitle = v.findViewById(R.id.projectTitle);
        TextView surveyTitle = v.findViewById(R.id.surveyTitle);
        TextView surveyLocation = v.findViewById(R.id.surveyLocation);
        TextView surveyId = v.findViewById(R.id.surveyID);
        TextView customPropertiesLabel = v.findViewById(R.id.customProperties);

        // The client name goes through RequestUtil.unescape before HTML parsing; the other fields
        // use escaped getters.
        projectTitle.setText(Html.fromHtml(RequestUtil.unescape(survey.getClientName())));
        surveyTitle.setText(Html.fromHtml(survey.getEscapedName()));
        surveyLocation.setText(Html.fromHtml(survey.getLocid() + " - " + survey.getEscapedLocation()));
        surveyId.setText(survey.getIdForInbox());
        List<CustomProperty> customPropertiesList = survey.getCustomProperties();
        // Custom properties appear only for non-template surveys with a non-empty list and a
        // non-null start-dialog string.
        if (customPropertiesList != null && customPropertiesList.size() > 0 && !survey.isTemplate()) {
            String customProperties = survey.getCustomPropertiesStringForStartDialog();
            if (customProperties != null) {
                customPropertiesLabel.setVisibility(View.VISIBLE);
                customPropertiesLabel.setText(Html.fromHtml(customProperties));
            } else {
                customPropertiesLabel.setVisibility(View.GONE);
            }
        } else {
            customPropertiesLabel.setVisibility(View.GONE);
        }

        Button buttonStart = v.findViewById(R.id.buttonStart);
        Button buttonPractice = v.findViewById(R.id.buttonPractice);

        // A template before its start date keeps Practice and Cancel working but disables Start
        // and shows the warning with the formatted start date.
        if(survey.isTemplate() && !survey.isStartDatePassed()) {
            buttonStart.setEnabled(false);
            MessageDialog md = MessageDialog.newInstance();
            md.setTitle(getMyString("R.string.title_warning"));
            md.setMessage(String.format(getMyString("R.string.message_future_start_date"),
                    DateFormatter.formatDate(survey.getStartUtcDate())));
            md.setButtonText(getMyString("R.string.button_ok"));
            md.show(getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE");
        }

        // Set text "Resume" instead "Start", if the Survey is temp.saved
        if ("1".equals(survey.getWork())) {
            buttonStart.setText(getMyString("R.string.button_resume"));
        }

        if (!survey.isAllowPracticeMode()) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            buttonPractice.setVisibility(View.INVISIBLE);
        }

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSurvey(false);
            }
        });

        buttonPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPracticeConfirmation();
            }
        });

        Button buttonCancel = v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}

/*
 * Wraps a DatePickerDialog whose callbacks and starting date come from configure, which must run
 * before the dialog is shown because onCreateDialog only reads the stored fields.
 */
package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;

/**
 * A date picker for a page. Set, cancel and the neutral "clear" button each go to the listener
 * given in configure.
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener clearListener;
    private int year;
    private int month;
    /**
     * Month is passed as DatePickerDialog takes it, counted from 0 for January.
     */
    private int day;

    public void configure(DatePickerDialog.OnDateSetListener dateSetListener, DialogInterface.OnCancelListener cancelListener,
                          DialogInterface.OnClickListener clearListener, int year, int month, int day) {
        this.dateSetListener = dateSetListener;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), dateSetListener, year, month, day);
        // A neutral button click closes the dialog without cancelling it, so clear reaches only
        // clearListener and never onCancel.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear_picker), clearListener);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch cancels; with a null cancelListener, cancelling is just a
        // dismissal.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}

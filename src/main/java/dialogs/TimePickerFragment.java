/*
 * Wraps a TimePickerDialog whose callbacks and starting time come from configure, which must run
 * before the dialog is shown since onCreateDialog only reads the stored fields.
 */
package dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;

/**
 * A time picker for a page. Set, cancel and the neutral "clear" button each go to the listener
 * given in configure.
 */
public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener clearListener;
    /**
     * Hour of day from 0 to 23, as TimePickerDialog takes it whatever the display format.
     */
    private int hour;
    private int minute;

    public void configure(TimePickerDialog.OnTimeSetListener timeSetListener, DialogInterface.OnCancelListener cancelListener,
                          DialogInterface.OnClickListener clearListener, int hour, int minute) {
        this.timeSetListener = timeSetListener;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The clock shows 12 or 24 hours according to the device's time format setting.
        TimePickerDialog dialog = new TimePickerDialog(requireActivity(), timeSetListener, hour, minute,
                DateFormat.is24HourFormat(requireActivity()));
        // A neutral click dismisses without cancelling, so clear reaches clearListener but never
        // onCancel.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear_picker), clearListener);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            // Back or an outside touch ends here; with no cancelListener nothing more happens.
            cancelListener.onCancel(dialog);
        }
    }
}

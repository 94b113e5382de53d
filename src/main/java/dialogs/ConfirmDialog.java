/*
 * Shows a two-button question and reports the outcome to the target fragment: a confirm click
 * calls onConfirmDialogResult, and any other way of closing calls onDialogDismissed from
 * onDismiss. The texts travel in the arguments, while the listener is looked up again on each
 * event, so a target that is gone or is not a ConfirmListener is simply not told.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A confirm / cancel dialog that reports to the fragment that opened it, found again after a
 * recreation through the target fragment. The tag it is shown under tells the listener which
 * question was answered.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmListener {
        void onConfirmDialogResult(ConfirmDialog dialog);

        void onDialogDismissed(ConfirmDialog dialog);
    }

    /**
     * Set by the confirm click so that the dismissal which follows it is not reported as well.
     */
    private boolean confirmed;

    public static ConfirmDialog newInstance(String title, String message, String confirmText, String cancelText) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("confirm", confirmText);
        args.putString("cancel", cancelText);
        dialog.setArguments(args);
        return dialog;
    }

    /** The fragment must be a ConfirmListener and live in the fragment manager the dialog is shown in. */
    public void setListener(Fragment listener) {
        setTargetFragment(listener, 0);
    }

    private ConfirmListener getListener() {
        Fragment target = getTargetFragment();
        // Null when no target was set or it does not implement ConfirmListener; callers then skip
        // the report.
        return target instanceof ConfirmListener ? (ConfirmListener) target : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the listener runs, because AlertDialog dismisses after the
                        // click and onDismiss checks this flag.
                        confirmed = true;
                        ConfirmListener listener = getListener();
                        if (listener != null) {
                            listener.onConfirmDialogResult(ConfirmDialog.this);
                        }
                    }
                })
                .setNegativeButton(args.getString("cancel"), null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ConfirmListener listener = getListener();
        if (!confirmed && listener != null) {
            // Reached for the cancel button, back or an outside touch; e.g. cancel gives
            // onDialogDismissed only, while confirm gives onConfirmDialogResult only.
            listener.onDialogDismissed(this);
        }
    }
}

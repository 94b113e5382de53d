/*
 * Provides an indeterminate spinner either as a DialogFragment, whose message survives recreation
 * through the saved state, or as a ProgressDialog that createProgressDialog opens at once and the
 * caller must dismiss.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The loading dialog: a spinner with a message, shown as a fragment (tag "DIALOG_LOADING") or,
 * for plain activities, as a ProgressDialog that is shown at once.
 */
public class LoadingDialog extends DialogFragment {
    private String message;

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    public void setMessage(String message) {
        // Call before show; onCreateDialog reads the field once.
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored here, before onCreateDialog runs, so a recreated spinner keeps its text
            // instead of showing none.
            message = savedInstanceState.getString("message");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate under the same key.
        outState.putString("message", message);
    }
}

/*
 * Builds a one-button AlertDialog from texts that the setters write into the arguments, and logs
 * any attached exception when the dialog is created.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a message shown as HTML and one button that closes it. The texts are kept in the
 * arguments, so they survive a recreation; an attached exception is written to the log.
 */
public class MessageDialog extends DialogFragment {
    private static final String TAG = "MessageDialog";
    /**
     * Kept only in memory, not in the arguments, so a dialog recreated from saved state has none
     * to log.
     */
    private Exception exception;

    public static MessageDialog newInstance() {
        MessageDialog dialog = new MessageDialog();
        // The empty Bundle is what the setters write into; a dialog made any other way has no
        // arguments and the setters throw.
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setButtonText(String text) {
        getArguments().putString("button", text);
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (exception != null) {
            // String.valueOf turns a missing message into the text "null" for the log line.
            Log.e(TAG, String.valueOf(args.getString("message")), exception);
        }
        // A missing message becomes "" before Html.fromHtml, a missing button text falls back to
        // the platform's OK label, and the title may stay null.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(Html.fromHtml(args.getString("message", "")))
                .setPositiveButton(args.getString("button", getString(android.R.string.ok)), null)
                .create();
    }
}

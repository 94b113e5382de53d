/*
 * Shows a confirm/cancel AlertDialog whose texts live in the arguments but whose listener and id
 * are static, shared by every instance. The caller sets the listener and id, then shows the
 * dialog; getDialogId gives back the id last set, so a listener can tell which question it
 * answers.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A confirm / cancel dialog. Only the confirm button calls the listener; cancel just closes it.
 * The listener and the dialog id are static, so the caller registers them again when it is
 * recreated.
 */
public class SharedListenerConfirmDialog extends DialogFragment {
    /**
     * One value for the whole class: setting it for a second dialog replaces the first one's.
     */
    private static String dialogId;
    /**
     * The last listener set serves every open instance; while it is null, confirm only closes the
     * dialog.
     */
    private static DialogInterface.OnClickListener listener;

    public static SharedListenerConfirmDialog newInstance() {
        SharedListenerConfirmDialog dialog = new SharedListenerConfirmDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    public static void setDialogId(String id) {
        dialogId = id;
    }

    public static String getDialogId() {
        return dialogId;
    }

    public static void setListener(DialogInterface.OnClickListener confirmListener) {
        listener = confirmListener;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setConfirmText(String text) {
        getArguments().putString("confirm", text);
    }

    public void setCancelText(String text) {
        getArguments().putString("cancel", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without confirm or cancel texts, the platform's OK and Cancel labels are used.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("confirm", getString(android.R.string.ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The listener gets the dialog and a which equal to
                            // DialogInterface.BUTTON_POSITIVE.
                            listener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(args.getString("cancel", getString(android.R.string.cancel)), null)
                .create();
    }
}

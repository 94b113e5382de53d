/*
 * Checks a newly fetched inbox for a version refusal and shows the server's message in a dialog.
 * handleInbox runs in a fragment at sign-in and shows the dialog directly. notifyInboxUpdated runs
 * off the main thread during sync and posts the dialog to the UI thread. Both use isVersionRefused
 * and showRefusal.
 */
package sync;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.Profile;

import dialogs.MessageDialog;
import localization.Localizer;

/**
 * Acts on a freshly fetched inbox before it is used: when the server refuses this app version
 * for the account ("versionError"), its message is shown.
 */
public class SyncHelper {

    /** At sign-in: true when the version is refused, so the sign-in stops. */
    public static boolean handleInbox(Fragment fragment, Profile profile, Inbox inbox) {
        if (!isVersionRefused(inbox)) {
            return false;
        }
        showRefusal(fragment.getParentFragmentManager(), inbox.getInboxDetails());
        return true;
    }

    /** During a sync, from a background thread. */
    public static void notifyInboxUpdated(final Activity activity, Profile profile, final Inbox inbox) {
        if (!isVersionRefused(inbox)) {
            return;
        }
        // Fragment dialogs must be shown on the main thread, while this method is called from a
        // background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // activity must be a FragmentActivity, or this cast throws on the UI thread.
                showRefusal(((FragmentActivity) activity).getSupportFragmentManager(), inbox.getInboxDetails());
            }
        });
    }

    private static boolean isVersionRefused(Inbox inbox) {
        InboxDetails details = inbox.getInboxDetails();
        // An inbox without details is never treated as refused.
        return details != null && "versionError".equals(details.versionCheckResult);
    }

    private static void showRefusal(FragmentManager fragmentManager, InboxDetails details) {
        Localizer localizer = Localizer.getInstance();
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(localizer.getString("R.string.title_error"));
        dialog.setMessage(details.versionCheckMessage);
        dialog.setButtonText(localizer.getString("R.string.button_ok"));
        // Every dialog shown here uses the same "dialog" tag.
        dialog.show(fragmentManager, "dialog");
    }
}

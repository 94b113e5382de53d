/*
 * Asks a blocked user to change the password and, on request, opens the change-password special
 * page.
 */
package password;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.ApplyActivity;

import dialogs.ConfirmDialog;
import localization.Localizer;

/**
 * The forced password change of a blocked account: the question, answered to the fragment
 * under the tag "CONFIRM_AUTH_CHANGE_PASSWORD", and the server's change-password page.
 */
public class PasswordChangeDialogs {

    /** The fragment is a ConfirmDialog.ConfirmListener in the given fragment manager. */
    public static void showChangePasswordConfirm(FragmentManager fragmentManager, Fragment listener) {
        Localizer localizer = Localizer.getInstance();
        // Built with newInstance so the texts live in the arguments. The first two keys are bare
        // names and the others carry the R.string. prefix; Localizer accepts both forms alike.
        ConfirmDialog dialog = ConfirmDialog.newInstance(
                localizer.getString("title_force_password_change"),
                localizer.getString("message_force_password_change"),
                localizer.getString("R.string.button_confirm"),
                localizer.getString("R.string.button_cancel"));
        dialog.setListener(listener);
        // The tag is how the listener's ConfirmDialog callbacks tell this question from others.
        dialog.show(fragmentManager, "CONFIRM_AUTH_CHANGE_PASSWORD");
    }

    public static void openChangePassword(Activity activity, Profile profile) {
        Intent intent = new Intent(activity, ApplyActivity.class);
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPageType.CHANGE_PASSWORD.name());
        // The stored username, password and server URL go to the page as extras.
        intent.putExtra("EXTRA_USERNAME", profile.getUsername());
        intent.putExtra("EXTRA_PASSWORD", profile.getPassword());
        intent.putExtra("EXTRA_URL", profile.getUrl());
        // Started without a request code, so no result comes back.
        activity.startActivity(intent);
    }
}

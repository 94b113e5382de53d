package app.fragments;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;

/**
 * Fills the server URL field of the add and edit profile forms with the given URL.
 */
public class ProfileFormHelper {

    public void init(View rootView, Fragment fragment, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        EditText urlField = rootView.findViewById(R.id.profileURL);
        if (urlField.isEnabled()) {
            urlField.setText(url);
            urlField.setSelection(url.length());
        }
    }
}

/*
 * Helps build capture and chooser intents: one sets the output uri with read and write grants, the
 * other adds one explicit copy of an intent for each app that can handle it.
 */
package intents;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylara.mobiaudit.BaseApplication;

import java.util.List;

/**
 * Builds the extra choices of a chooser.
 */
public class IntentHelper {

	/**
	 * The capture app writes its result to uri.
	 */
	public static void attachOutput(Intent intent, Uri uri) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Both grant flags let the receiving app read and write the content uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * Adds one copy of intent for each app that handles it and is not in the list yet.
	 */
	public static void addIntent(List<Intent> intents, Intent intent) {
		PackageManager pm = BaseApplication.getAppContext().getPackageManager();
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			ActivityInfo activity = info.activityInfo;
			ComponentName component = new ComponentName(activity.packageName, activity.name);
			boolean added = false;
			for (Intent existing : intents) {
				// Scans the whole list, so a component already there from an earlier call or an
				// earlier match is skipped; e.g. two handlers with one already listed add one
				// copy.
				added |= component.equals(existing.getComponent());
			}
			if (!added) {
				Intent copy = new Intent(intent);
				copy.setComponent(component);
				copy.setPackage(activity.packageName);
				intents.add(copy);
			}
		}
	}
}

/*
 * Sets StrictMode once at process start. Strict mode detects every violation and only logs it.
 * Otherwise only the VM policy is reset to an empty one, and the thread policy stays as it was.
 */
package startup;

import android.content.Context;
import android.os.StrictMode;

/**
 * Sets the process's StrictMode policies at start. Without strict mode the VM policy is the plain
 * one, which lets capture apps receive the file:// output URIs that the app hands them.
 */
public class StartupInitializer {

	public static void initialize(Context context, boolean strictMode) {
		if (strictMode) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		} else {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		}
	}
}

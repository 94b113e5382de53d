/*
 * Reads the Android id from the system's secure settings through the context given to from; each
 * getId call queries the settings again.
 */
package deviceid;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's Android id; null where the system gives none.
 */
public class DeviceIdProvider {

	private final Context context;

	private DeviceIdProvider(Context context) {
		this.context = context;
	}

	public static DeviceIdProvider from(Context context) {
		return new DeviceIdProvider(context);
	}

	public String getId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

package api;

public class SyncOptions {
	private boolean activeOnly;

	/**
	 * True when only the active profile is to be synced.
	 */
	public boolean isActiveOnly() {
		return activeOnly;
	}
}

package api;

public interface SyncCallback {
	void onSyncFinished();
}

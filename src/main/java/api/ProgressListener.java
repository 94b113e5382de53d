package api;

public interface ProgressListener {
	void onMessage(ProgressMessage message);
}

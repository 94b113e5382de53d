/*
 * Progress callback for byte transfers such as HTTP reads.
 */
package progress;

/**
 * Told how many bytes of a transfer are done; max is the expected total, or -1 when unknown.
 */
public interface ByteProgressListener {
	void onProgress(long progress, long max);
}

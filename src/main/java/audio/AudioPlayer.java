package audio;

import android.media.MediaPlayer;

/**
 * Plays one audio file at a time for the survey page.
 */
public class AudioPlayer {

	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completionListener;

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
		if (player != null) player.setOnCompletionListener(listener);
	}

	/**
	 * Replaces the file being played; an unreadable file leaves nothing to play.
	 */
	public void setDataSource(String path) {
		stop();
		player = new MediaPlayer();
		player.setOnCompletionListener(completionListener);
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			player = null;
		}
	}

	public void play() {
		if (player != null) player.start();
	}

	public void stop() {
		if (player == null) return;
		try {
			if (player.isPlaying()) player.stop();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		player.release();
		player = null;
	}
}

/*
 * Configures a VideoView entirely from intent extras; each boolean defaults to true and startTime
 * defaults to 0 when absent. Playback starts only once the player is prepared, at the requested
 * offset. The result intent echoes the caller's callback extra, whether the video ends with
 * closeActivity or back is pressed.
 */
package com.cylara.mobiaudit.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;

/**
 * Plays a video file or URL with the options that the starter passes as extras, and hands the
 * "callback" extra back in its result when playback ends or the user stops it.
 */
public class VideoPlayerActivity extends AppCompatActivity {

	private boolean canBeStopped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent in = getIntent();
		if (in.getBooleanExtra("showInFullScreen", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.video_player);
		if (in.getBooleanExtra("showInImmersiveMode", true)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		// Kept in a field because onBackPressed reads it after onCreate has returned.
		canBeStopped = in.getBooleanExtra("canBeStopped", true);

		final View loading = findViewById(R.id.progressBar);
		loading.setVisibility(in.getBooleanExtra("showLoading", true) ? View.VISIBLE : View.GONE);

		final VideoView videoView = findViewById(R.id.videoView);
		final MediaController controller = in.getBooleanExtra("showMediaController", true)
				? new MediaController(this, in.getBooleanExtra("shouldHaveFF", true)) : null;
		if (controller != null) videoView.setMediaController(controller);

		String filePath = in.getStringExtra("filePath");
		// A scheme separator marks a URI, such as http or content; anything else is treated as a
		// local file path.
		if (filePath.contains("://")) {
			videoView.setVideoURI(Uri.parse(filePath));
		} else {
			videoView.setVideoPath(filePath);
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loading.setVisibility(View.GONE);
				// startTime is in milliseconds, the unit VideoView.seekTo takes; 0 plays from the
				// start.
				videoView.seekTo(in.getIntExtra("startTime", 0));
				videoView.start();
				// show(0) keeps the controller visible until it is hidden explicitly, instead of
				// letting it time out.
				if (controller != null && !in.getBooleanExtra("mediaControllerAutoHide", true)) controller.show(0);
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Any other value, or none, leaves the activity open after playback ends.
				if ("closeActivity".equals(in.getStringExtra("whatToDoInTheEnd"))) {
					finishWithCallback();
				}
			}
		});
	}

	private void finishWithCallback() {
		setResult(RESULT_OK, new Intent().putExtra("callback", getIntent().getStringExtra("callback")));
		finish();
	}

	@Override
	public void onBackPressed() {
		// With canBeStopped false the back key is swallowed, because super is never called.
		if (canBeStopped) finishWithCallback();
	}
}

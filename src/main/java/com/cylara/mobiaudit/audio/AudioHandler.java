/*
 * Records the microphone for an audio answer: the first tap on the button starts recording into
 * the file chosen by outputFile, and the second tap stops it and finishes the activity with a
 * result. Whether recorder is null is the only state that tells the two taps apart. startedAt, set
 * when recording starts, gives the "length" extra. The result carries back the same location the
 * caller asked for.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.NEWmobiAudit.R;

import java.io.File;
import java.util.Locale;

import storage.ProfileFileCleaner;

/**
 * The app's own recorder for an audio answer. It records the microphone into the internal path of
 * the "EXTRA_KEY_USE_INTERNAL" extra (relative to the profiles' base path) or into the
 * MediaStore.EXTRA_OUTPUT file, and returns the same path with the "length" ("mm:ss") of the
 * recording.
 */
public class AudioHandler extends AppCompatActivity {

	/**
	 * Non-null only while a recording runs; the click handler uses this to choose between starting
	 * and stopping.
	 */
	private MediaRecorder recorder;
	/**
	 * Uses the monotonic elapsedRealtime clock, so a change to the wall clock during recording
	 * does not change the length.
	 */
	private long startedAt;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_handler);
		button = findViewById(R.id.buttonRecord);
		button.setText(R.string.record_start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					start();
				} else {
					stopAndReturn();
				}
			}
		});
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}
	}

	private File outputFile() {
		String internal = getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL");
		// The extra is appended to the base path with no separator, so it must carry its own
		// leading separator.
		if (internal != null) return new File(ProfileFileCleaner.getBasePath() + internal);
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Only the path part of the caller's Uri is used, so the Uri has to name a plain file.
		return new File(output.getPath());
	}

	private void start() {
		File file = outputFile();
		// Creates missing folders so the recorder can create the file; the mkdirs result is not
		// checked.
		file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order of source, format, encoder, output file, prepare and
			// start; any other order throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
			startedAt = SystemClock.elapsedRealtime();
			button.setText(R.string.record_stop);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the recorder is released and nulled, so the button keeps its start
			// text and the next tap tries again.
			recorder.release();
			recorder = null;
		}
	}

	private void stopAndReturn() {
		// Measured before stop so the stop time is not counted; integer division truncates, e.g.
		// 125.9 s gives 125 and "02:05".
		long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
		try {
			// stop throws a RuntimeException when no valid audio was captured, such as a stop
			// right after start; catching it still lets the activity release and return.
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;

		Intent result = new Intent();
		// Minutes are not capped, so 3725 s gives "62:05"; Locale.US keeps ASCII digits.
		CharSequence length = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		result.putExtra("length", length);
		String internal = getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL");
		if (internal != null) {
			result.putExtra("EXTRA_KEY_USE_INTERNAL", internal);
		} else {
			result.setData(getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onPause() {
		// Releases only when the activity is leaving for good; a pause that is not finishing
		// leaves the recording running.
		if (recorder != null && isFinishing()) {
			recorder.release();
			recorder = null;
		}
		super.onPause();
	}
}

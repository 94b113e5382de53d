/*
 * Activity whose single button toggles a MediaRecorder. The first press creates the output file
 * through ImageFileFactory and starts recording with the surface as preview; the second press
 * stops and closes the activity. A null recorder field marks the idle state, and pausing the
 * screen ends an active recording.
 */
package com.cylara.mobiaudit.videoRecorder;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.survey.ImageFileFactory;

import java.io.File;

/**
 * Records a video with the camera into the public movies folder; the button starts and stops it.
 */
public class VideoRecorder extends AppCompatActivity {

	private MediaRecorder recorder;
	private Button button;
	private File output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_recorder);
		button = findViewById(R.id.buttonRecord);
		button.setText(R.string.record_start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null) {
					start();
				} else {
					stop();
					finish();
				}
			}
		});
	}

	private void start() {
		output = ImageFileFactory.createFile(ImageFileFactory.TYPE_VIDEO);
		recorder = new MediaRecorder();
		// MediaRecorder needs this order: sources, then output format, then encoders and output
		// file, then prepare, then start; steps out of order throw IllegalStateException.
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(output.getPath());
			recorder.setPreviewDisplay(((SurfaceView) findViewById(R.id.surfaceView)).getHolder().getSurface());
			recorder.prepare();
			recorder.start();
			button.setText(R.string.record_stop);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the recorder is released and set to null, so the next press tries a
			// fresh start.
			recorder.release();
			recorder = null;
		}
	}

	private void stop() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stopped before any data was recorded
			output.delete();
		}
		// Release runs even when stop threw, so the recorder's resources are freed in both cases.
		recorder.release();
		recorder = null;
		button.setText(R.string.record_start);
	}

	@Override
	protected void onPause() {
		// Ends a running recording when the screen is paused; the activity itself is not finished
		// here.
		if (recorder != null) stop();
		super.onPause();
	}
}

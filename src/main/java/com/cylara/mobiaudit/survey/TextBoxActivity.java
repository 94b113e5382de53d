/*
 * Shows a titled text field filled from the starting intent's extras. The done button writes the
 * typed text into the static SurveyActivity.instance and then finishes with RESULT_OK.
 */
package com.cylara.mobiaudit.survey;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;

/**
 * Full-screen text entry for the page: the value typed is handed to the survey screen that opened
 * it (SurveyActivity.instance), which then calls the page's callback.
 */
public class TextBoxActivity extends AppCompatActivity {

	private EditText valueView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_box);

		((TextView) findViewById(R.id.textBoxTitle)).setText(getIntent().getStringExtra("EXTRAKEY_TITLE"));
		valueView = findViewById(R.id.textBoxValue);
		valueView.setText(getIntent().getStringExtra("EXTRAKEY_VALUE"));
		valueView.setHint(getIntent().getStringExtra("EXTRAKEY_STRING_HINT"));
		// Multi-line is the default; single line is set only when this extra is present and true.
		if (getIntent().getBooleanExtra("EXTRAKEY_SINGLE_LINE", false)) {
			valueView.setSingleLine(true);
		}

		Button done = findViewById(R.id.textBoxDone);
		String doneText = getIntent().getStringExtra("EXTRAKEY_STRING_DONE");
		// A null or empty label keeps the button text from the layout.
		if (doneText != null && !doneText.isEmpty()) done.setText(doneText);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no survey screen alive the typed text is dropped, but the result is still
				// RESULT_OK.
				if (SurveyActivity.instance != null) {
					SurveyActivity.instance.textBoxResult = valueView.getText().toString();
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}

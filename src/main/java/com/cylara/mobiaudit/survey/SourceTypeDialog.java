/*
 * Shows a two-option dialog that AudioAttachmentHandler uses to choose between recording new audio
 * and picking an existing file. The caller sets the click listener and the icon flag before
 * calling show. onCreateView inflates source_type_chooser, sends taps on both option layouts to
 * that listener, and fills in localized labels and, if enabled, icons. The listener tells the
 * options apart by the clicked view's id and dismisses the dialog itself.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;

import localization.Localizer;

public class SourceTypeDialog extends DialogFragment {
	/**
	 * Must be set before the view is created, because onCreateView attaches it to both option
	 * layouts.
	 */
	View.OnClickListener clickListener;
	private boolean showIcons;
	
	/**
	 * Return localized string
	 * 
	 * @param id of string
	 * @return the localized string
	 */
	private String getMyString(String id) {
		return Localizer.getInstance().getString(id);
	}
	
	/**
	 * Load the icons
	 * @param view
	 */
	private void loadIcons(View view) {
		// Without the flag, the layout keeps whatever images it declares.
		if (showIcons) {
			((ImageView)view.findViewById(R.id.choose1Image)).setImageDrawable(getResources().getDrawable(R.drawable.record_audio));
			((ImageView)view.findViewById(R.id.choose2Image)).setImageDrawable(getResources().getDrawable(R.drawable.ic_files));
		}
	}
	
	private void setupLayoutStrings(View view)  {

		((TextView)view.findViewById(R.id.choose1Text)).setText(getMyString("source_type_new"));
		((TextView)view.findViewById(R.id.choose2Text)).setText(getMyString("source_type_existing"));

	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setShowIcons(boolean createIcons) {
		this.showIcons = createIcons;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applies the preferred locale before the dialog and its localized texts are built.
		BaseApplication.getInstance().applyPreferredLocale();
        
		// Use MyDialogStyle
		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogStyle);
		// Hides a title view with this id if the dialog has one.
		View title = dialog.findViewById(R.id.title);
		if (title != null) {
			title.setVisibility(View.GONE);
		}
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		BaseApplication.getInstance().applyPreferredLocale(); 

		// Make it cancelable
        setCancelable(true);

		View layout = inflater.inflate(R.layout.source_type_chooser, container, false);
		// Add click listener
		layout.findViewById(R.id.choose1Layout).setOnClickListener(clickListener);
		layout.findViewById(R.id.choose2Layout).setOnClickListener(clickListener);
		setupLayoutStrings(layout);
		loadIcons(layout);
		// The dialog's title is set from the localized "title_source_type" string.
		getDialog().setTitle(getMyString("title_source_type"));
		return layout;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
}

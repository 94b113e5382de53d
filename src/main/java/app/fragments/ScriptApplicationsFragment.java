/*
 * Lists surveys by title using SurveyTitleAdapter, and tapping one opens it through the
 * superclass's openSurvey with false as the second argument. The application's preferred locale is
 * applied before the view is built.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;

import dialogs.DialogOwner;
import dialogs.FragmentHost;

import app.modules.SurveyListFragment;
import app.modules.SurveyTitleAdapter;

import localization.Localizer;

public class ScriptApplicationsFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

	@Override
	public String getTitle() {
		return Localizer.getInstance().getString("R.string.ma_title_script_applications");
	}

	@Override
	public int getFragmentId() {
		// Adds 10 to the base fragment id, the same offset the other list fragments use.
		return getFragmentIntId() + 10;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no menu items of its own, so only the superclass's items appear.
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseApplication.getInstance().applyPreferredLocale();
		setAdapter(new SurveyTitleAdapter(this));
		View view = inflater.inflate(R.layout.inbox_layout, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast to Survey matches the SurveyTitleAdapter set in onCreateView.
		Survey survey = (Survey) getAdapter().getItem(position);
		openSurvey(survey, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

}

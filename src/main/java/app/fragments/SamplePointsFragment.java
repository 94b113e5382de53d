/*
 * Lists sample points. Choosing one stores it in the shared SurveyListModel and asks the MobiAudit
 * activity to open the next fragment. A sort action opens a popup, and the chosen item becomes the
 * model's sort mode before the model is notified. When the list is empty on reload, the activity
 * goes back to the inbox.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupMenu;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.SurveyListModel;

import dialogs.DialogOwner;
import dialogs.FragmentHost;

import app.modules.SamplePointAdapter;
import app.modules.SurveyListFragment;

import localization.Localizer;

public class SamplePointsFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

	@Override
	public String getTitle() {
		return Localizer.getInstance().getString("R.string.title_sample_points");
	}

	@Override
	public int getFragmentId() {
		// Derived by adding 10 to the base id, so a base id of 3 gives 13.
		return getFragmentIntId() + 10;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sample_point_fragment, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_sort);
		menuItem.setTitle(getMyString("ma_sort"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		setAdapter(new SamplePointAdapter(this));
		View view = inflater.inflate(R.layout.inbox_layout, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the SamplePointAdapter set in onCreateView, so the item is cast to
		// SamplePoint.
		SamplePoint samplePoint = (SamplePoint) getAdapter().getItem(position);
		SurveyListModel.getInstance().setSamplePoint(samplePoint);

		((MobiAudit) getActivity()).openNextFragment(getFragmentIntId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sort) {
			showSortMenu();
		}

		// The superclass runs even after the sort popup is shown, so its return value decides
		// whether the event counts as handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void reloadIfEmpty() {
		// An empty adapter sends the activity back to the inbox, and the superclass reload still
		// runs afterwards.
		if (getAdapter().getCount() == 0) {
			((MobiAudit) getActivity()).openInbox(true);
		}
		super.reloadIfEmpty();
	}

	private void showSortMenu() {
		// The anchor is looked up through the activity rather than this fragment's view.
		View anchorView = getActivity().findViewById(R.id.menu_sort);
		PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.sort_popup, popupMenu.getMenu());
		Menu menu = popupMenu.getMenu();
		MenuItem sortNameAtoZ = menu.findItem(R.id.sort_name_az);
		MenuItem sortNameZtoA = menu.findItem(R.id.sort_name_za);
		MenuItem sortDueDateOn = menu.findItem(R.id.sort_duedate_on);
		MenuItem sortDueDateNo = menu.findItem(R.id.sort_duedate_no);
		sortNameAtoZ.setTitle(getMyString("ma_sort_name_az"));
		sortNameZtoA.setTitle(getMyString("ma_sort_name_za"));

		// Projects with replicable surveys have no due-date sorting
		Project project = SurveyListModel.getInstance().getProject();
		// A null project falls into the else branch, so due-date sorting stays visible with
		// localized titles.
		if (project != null && project.isHasReplicable()) {
			sortDueDateOn.setVisible(false);
			sortDueDateNo.setVisible(false);
		} else {
			sortDueDateOn.setTitle(getMyString("ma_sort_duedate_on"));
			sortDueDateNo.setTitle(getMyString("ma_sort_duedate_no"));
		}
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The chosen item's menu id itself is stored as the sort mode, and returning true
				// marks the click as handled.
				SurveyListModel.getInstance().setSortMode(menuItem.getItemId());
				SurveyListModel.getInstance().notifyChanged();
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Passes the key to the shared Localizer exactly as given, for example ma_sort with no prefix
	 * added.
	 */
	public String getMyString(String key) {
		return Localizer.getInstance().getString(key);
	}
}

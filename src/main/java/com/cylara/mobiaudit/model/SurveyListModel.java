/*
 * Keeps the inbox's survey lists and the views derived from them. loadSurveys reads every active
 * profile's inbox on a background task. filterAndSort keeps the surveys that pass the selected
 * filter options and inbox visibility and orders them with the configured SurveySorter; the result
 * becomes the shared visibleSurveys, and notifyChanged then updates the activity and listener on
 * the UI thread. Client summaries, sample points, scripts and filtered surveys are built from
 * visibleSurveys, narrowed by the selected project, sample point and script, and setActivity must
 * run before applyFilters.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import api.AppSession;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.filter.FilterOption;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Singleton model behind the inbox list. allSurveys holds every survey from the active profiles.
 * visibleSurveys is the filtered, visible and sorted view that getCount and getSurvey index into.
 */
public class SurveyListModel extends BaseSurveyList {
	private static SurveyListModel instance;
	/**
	 * When true and no start command is pending, the next notifyChanged clears it and calls
	 * autoSync(true); a pending command clears it too.
	 */
	public boolean refreshPending;
	MobiAudit activity;
	/**
	 * Holds the id of a sort menu item; only getSamplePoints reads it.
	 */
	private int sortMode;

	public interface UpdateListener {
		void onChanged();
	}

	UpdateListener listener;
	private ArrayList<Survey> allSurveys = new ArrayList<>();
	private SurveySorter sorter = MobiAuditApplication.surveySorter;
	/**
	 * Static, so every instance shares it, and applyFilters, clearFilters and loadSurveys each
	 * replace it as a whole.
	 */
	private static ArrayList<Survey> visibleSurveys = new ArrayList<>();
	private Project project = null;
	private SamplePoint samplePoint = null;
	private Script script;
	/**
	 * Maps a filter key to the values the user selected; null or empty means no filtering.
	 */
	HashMap<String, HashSet<String>> filters;

	private ArrayList<Survey> applySort(ArrayList<Survey> surveys) {
		return sorter.sort(surveys);
	}

	/**
	 * Groups are combined with AND and the values within a group with OR: with CITY {A, B} and
	 * SURVEY {X}, a survey X in city B stays and one in city C is dropped. A key with an empty set
	 * is ignored. Hidden surveys are then removed and the rest sorted.
	 */
	private ArrayList<Survey> filterAndSort(ArrayList<Survey> surveys) {
		ArrayList<Survey> filteredSurveys = new ArrayList<>();
		if (filters == null || filters.size() == 0) {
			// Cloned because removeNonVisible removes from the list it is given, which would
			// otherwise be allSurveys.
			return applySort(removeNonVisible((ArrayList<Survey>) surveys.clone()));
		} else {
			HashSet<String> cities = filters.get("CITY");
			HashSet<String> locations = filters.get("LOCATION ");
			HashSet<String> surveyNames = filters.get("SURVEY");
			boolean useCity = cities != null && cities.size() > 0;
			boolean useLocation = locations != null && locations.size() > 0;
			boolean useSurvey = surveyNames != null && surveyNames.size() > 0;

			for (Survey survey : surveys) {
				if (useCity && !cities.contains(survey.getCity())) {
					continue;
				} else if (useLocation && !locations.contains(survey.getLocation())) {
					continue;
				} else if (useSurvey && !surveyNames.contains(survey.getName())) {
					continue;
				}
				filteredSurveys.add(survey);
			}
			return applySort(removeNonVisible(filteredSurveys));
		}
	}

	public static SurveyListModel getInstance() {
		if (instance == null) {
			instance = new SurveyListModel();
		}
		return instance;
	}

	private SurveyListModel() {
	}

	/**
	 * Removes the first equal element from each list; neither the listener nor the activity is
	 * told.
	 */
	public void removeSurvey(Survey selectedSurvey) {
		allSurveys.remove(selectedSurvey);
		visibleSurveys.remove(selectedSurvey);
	}

	private static int compareByFamilyName(Survey o1, Survey o2) {
		return o1.getFamilyNameUnescaped().compareTo(o2.getFamilyNameUnescaped());
	}

	private ArrayList<Survey> removeNonVisible(ArrayList<Survey> surveys) {
		// Iterates a copy so that removing from surveys does not throw
		// ConcurrentModificationException. The argument list itself is modified and returned.
		for (Survey s : new ArrayList<>(surveys)) {
			if (!s.isInboxVisibility()) {
				surveys.remove(s);
			}
		}
		return surveys;
	}

	public void addUpdateListener(UpdateListener listener) {
		this.listener = listener;
	}

	public void setProject(Project project) {
		this.project = project;
		filterAndSort(allSurveys);
	}

	public void setSamplePoint(SamplePoint samplePoint) {
		this.samplePoint = samplePoint;
		filterAndSort(allSurveys);
	}

	/**
	 * Stores the mode only; it takes effect the next time getSamplePoints runs.
	 */
	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public void setScript(Script script) {
		this.script = script;
		filterAndSort(allSurveys);
	}

	@Override
	public int getCount() {
		return visibleSurveys.size();
	}

	@Override
	public Survey getSurvey(int position) {
		return visibleSurveys.get(position);
	}

	/**
	 * Selected options are grouped by filter key, so the count passed to the activity is the
	 * number of keys, not values: two cities and one survey name give 2.
	 */
	public void applyFilters(ArrayList<FilterOption> state) {
		activity.enterOfflineMode();
		filters = new HashMap<>();
		for (FilterOption item : state) {
			if (item.selected) {
				HashSet<String> values = filters.get(item.filter.key);
				if (values == null) {
					values = new HashSet<>();
					filters.put(item.filter.key, values);
				}
				values.add(item.value);
			}
		}
		activity.setInboxCount(filters.size());
		visibleSurveys = filterAndSort(allSurveys);
		notifyChanged();
	}

	public void clearFilters() {
		filters = null;
		// Rebuilt from allSurveys with no filters, so only visibility and sorting apply.
		visibleSurveys = filterAndSort(allSurveys);
		activity.setInboxCount(0);
		notifyChanged();
	}

	public int getFilterCount() {
		if (filters != null) {
			return filters.size();
		} else {
			return 0;
		}
	}

	/**
	 * Creates an empty map on demand so callers can add entries; filterAndSort treats an empty map
	 * like no filters.
	 */
	public HashMap<String, HashSet<String>> getFilters() {
		if (filters == null) {
			filters = new HashMap<String, HashSet<String>>();
		}
		return filters;
	}

	public Project getProject() {
		return project;
	}

	/**
	 * Builds one summary per client, keyed by client ID concatenated with client name, from
	 * visibleSurveys including closed surveys. Any closed survey marks its client closed, and any
	 * template sets hasReplicable. The sample point count is the number of distinct location ID
	 * plus location strings, e.g. three surveys at two locations give instanceCount 3 and
	 * samplePoints 2.
	 */
	public ArrayList<Project> getClientSummaries() {
		HashMap<String, Project> clientProjects = new HashMap<String, Project>();
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);
			// The local subclass adds a set of location keys; the cast below holds because only
			// ClientSummary objects are put into the map.
			class ClientSummary extends Project {
				HashSet<String> locations = new HashSet<String>();
			}
			ClientSummary project = (ClientSummary) clientProjects.get(survey.getClientID() + survey.getClientName());
			if (project == null) {
				project = new ClientSummary();
				project.setClosed(false);
				project.setId(survey.getClientID());
				project.setName(survey.getClientName());
				clientProjects.put(survey.getClientID() + survey.getClientName(), project);
			}
			if (survey.isClosed()) {
				project.setClosed(true);
			}
			if (survey.isTemplate()) {
				project.setHasReplicable(true);
			}
			project.setInstanceCount(project.getInstanceCount() + 1);
			project.locations.add(survey.getLocid() + survey.getLocation());
			project.setSamplePoints(project.locations.size());
		}
		ArrayList<Project> projects = new ArrayList<Project>(clientProjects.values());
		Collections.sort(projects);
		return projects;
	}

	public SamplePoint getSamplePoint() {
		return samplePoint;
	}

	/**
	 * Groups the open surveys of the selected client, or of all clients when none is selected, by
	 * location ID plus location, counting instances and keeping each point's earliest due date.
	 */
	public ArrayList<SamplePoint> getSamplePoints() {
		HashMap<String, SamplePoint> locations = new HashMap<String, SamplePoint>();
		String selectedClientID = project != null ? (project.getId() + project.getName()) : null;
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);
			if (selectedClientID == null || (survey.getClientID() + survey.getClientName()).equals(selectedClientID)) {
				if (!survey.isClosed()) {
					String locId = survey.getLocid() + survey.getLocation();
					SamplePoint samplePoint = locations.get(locId);
					if (samplePoint == null) {
						samplePoint = new SamplePoint();
						samplePoint.setLocID(survey.getLocid());
						samplePoint.setLocation(survey.getLocation());
						locations.put(locId, samplePoint);
					}
					samplePoint.setInstances(samplePoint.getInstances() + 1);
					Date dueDate = survey.getDueUtcDate();
					if (dueDate != null && (samplePoint.getMinDueDate() == null || dueDate.getTime() < samplePoint.getMinDueDate().getTime())) {
						samplePoint.setMinDueDate(dueDate);
					}
				}
			}
		}
		ArrayList<SamplePoint> samplePoints = new ArrayList<SamplePoint>(locations.values());
		// The default order is location name A to Z, also used for any sort mode not listed below.
		Comparator<SamplePoint> sortProc = new Comparator<SamplePoint>() {
			@Override
			public int compare(SamplePoint o1, SamplePoint o2) {
				return o1.getLocationUnescaped().compareTo(o2.getLocationUnescaped());
			}
		};
		switch (sortMode) {
		// In both due-date modes the list is sorted by name first, so with the stable
		// Collections.sort, points with equal due dates stay in name order. This mode puts the
		// latest due date first and points without one last.
		case R.id.sort_duedate_no:
			Collections.sort(samplePoints, sortProc);
			sortProc = new Comparator<SamplePoint>() {
				@Override
				public int compare(SamplePoint o1, SamplePoint o2) {
					Date date1 = o1.getMinDueDate();
					Date date2 = o2.getMinDueDate();
					if (date2 == null && date1 == null) {
						return 0;
					} else if (date2 != null && date1 == null) {
						return 1;
					} else if (date2 == null && date1 != null) {
						return -1;
					}
					return date2.compareTo(date1);
				}
			};
			break;
		// Earliest due date first, with undated points placed before all dated ones: due 5, none,
		// 3 become none, 3, 5.
		case R.id.sort_duedate_on:
			Collections.sort(samplePoints, sortProc);
			sortProc = new Comparator<SamplePoint>() {
				@Override
				public int compare(SamplePoint o1, SamplePoint o2) {
					Date date1 = o1.getMinDueDate();
					Date date2 = o2.getMinDueDate();
					if (date1 == null && date2 == null) {
						return 0;
					} else if (date1 != null && date2 == null) {
						return 1;
					} else if (date1 == null && date2 != null) {
						return -1;
					}
					return date1.compareTo(date2);
				}
			};
			break;
		// Name Z to A; no pre-sort is needed since this comparator alone decides the order.
		case R.id.sort_name_za:
			sortProc = new Comparator<SamplePoint>() {
				@Override
				public int compare(SamplePoint o1, SamplePoint o2) {
					return o2.getLocationUnescaped().compareTo(o1.getLocationUnescaped());
				}
			};
			break;
		}
		Collections.sort(samplePoints, sortProc);
		return samplePoints;
	}

	/**
	 * Reads allSurveys, not visibleSurveys, so filters and inbox visibility do not hide templates.
	 * Only open templates whose client ID is exactly "997" are kept, ordered by unescaped family
	 * name.
	 */
	public ArrayList<Survey> getTemplates() {
		ArrayList<Survey> templates = new ArrayList<>();
		for (Survey survey : allSurveys) {
			if (survey.isTemplate() && !survey.isClosed() && "997".equals(survey.getClientID())) {
				templates.add(survey);
			}
		}
		Collections.sort(templates, (o1, o2) -> compareByFamilyName(o1, o2));
		return templates;
	}

	public Script getScript() {
		return script;
	}

	/**
	 * Groups the open surveys that match the selected client and sample point by script key; the
	 * first matching survey in visibleSurveys order becomes the script's first instance.
	 */
	public ArrayList<Script> getScripts() {
		HashMap<String, Script> scripts = new HashMap<String, Script>();
		String selectedClientID = project != null ? (project.getId() + project.getName()) : null;
		String selectedLocId = samplePoint != null ? (samplePoint.getLocID() + samplePoint.getLocation()) : null;
		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);
			if (selectedClientID == null || (survey.getClientID() + survey.getClientName()).equals(selectedClientID)) {
				if (selectedLocId == null || (survey.getLocid() + survey.getLocation()).equals(selectedLocId)) {
					if (!survey.isClosed()) {
						String scriptKey = survey.getScriptKey();
						Script script = scripts.get(scriptKey);
						if (script == null) {
							script = new Script();
							script.setId(survey.getScriptKey());
							script.setName(survey.getScriptTitle());
							script.setFirstInstance(survey);
							script.setEvaluationTypeID(survey.getEvaluationTypeID());
							scripts.put(scriptKey, script);
						}
						script.setInstances(script.getInstances() + 1);
					}
				}
			}
		}
		ArrayList<Script> scriptsList = new ArrayList<Script>(scripts.values());
		Collections.sort(scriptsList);
		return scriptsList;
	}

	/**
	 * Narrows visibleSurveys by whichever of project, sample point and script are selected, keeps open
	 * surveys, and re-sorts with the sorter.
	 */
	public ArrayList<Survey> getFilteredSurveys() {
		ArrayList<Survey> contextSurveys = new ArrayList<Survey>();
		String selectedClientID = project != null ? (project.getId() + project.getName()) : null;
		String selectedLocId = samplePoint != null ? (samplePoint.getLocID() + samplePoint.getLocation()) : null;
		String selectedScriptKey = script != null ? script.getId() : null;

		for (int i = 0; i < visibleSurveys.size(); i++) {
			Survey survey = visibleSurveys.get(i);
			if (selectedClientID == null || (survey.getClientID() + survey.getClientName()).equals(selectedClientID)) {
				if (selectedLocId == null || (survey.getLocid() + survey.getLocation()).equals(selectedLocId)) {
					if (selectedScriptKey == null || survey.getScriptKey().equals(selectedScriptKey)) {
						if (!survey.isClosed()) {
							contextSurveys.add(survey);
						}
					}
				}
			}
		}
		return applySort(contextSurveys);
	}

	public ArrayList<Survey> getAllSurveys() {
		// A shallow copy: callers may reorder or shrink it without touching the model, but the
		// Survey objects are shared.
		return (ArrayList<Survey>) allSurveys.clone();

	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	public void loadSurveys() {
		// Cleared at once, while visibleSurveys keeps showing the old list until the background load
		// publishes.
		allSurveys.clear();
		// Failures in enterOfflineMode are printed and ignored so loading still goes ahead.
		if (activity != null) {
			try {
				activity.enterOfflineMode();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The task's own allSurveys and visibleSurveys fields shadow the model's, so the
		// background thread fills fresh lists and the model's fields are swapped only in
		// onPostExecute on the UI thread.
		new AsyncTask<Integer, Integer, Integer>() {

			ArrayList<Survey> allSurveys = new ArrayList<Survey>();
			ArrayList<Survey> visibleSurveys = new ArrayList<Survey>();

			@Override
			protected Integer doInBackground(Integer... params) {
				InboxStore inboxStore = InboxStore.getInstance();
				ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
				for (Profile profile : profiles) {
					Inbox inbox = inboxStore.getInbox(profile.getId());
					if (inbox != null) {
						ArrayList<Survey> surveys = inbox.getSurveys();
						for (Survey survey : surveys) {
							// Tags each survey with the profile it came from, since the merged
							// list mixes profiles.
							survey.setProfile(profile);
						}
						allSurveys.addAll(surveys);
					}
				}
				// Uses the filters in place at this moment, read from the background thread.
				visibleSurveys = filterAndSort(allSurveys);
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				SurveyListModel.this.allSurveys = allSurveys;
				SurveyListModel.visibleSurveys = (ArrayList<Survey>) visibleSurveys.clone();
				notifyChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The work runs on the UI thread. A pending start command wins over refreshPending: a run-sync
	 * command starts a manual sync and is not cleared here, any other command is cleared and
	 * handed to the activity, and only with no command does refreshPending trigger autoSync.
	 */
	public void notifyChanged() {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.setInboxBadge(getCount());
						activity.resetOnlineState();
						StartSurveyCommand cmd = AppSession.getInstance().getPendingCommand();
						if (cmd != null) {
							if (cmd.isRunSync()) {
								refreshPending = false;
								activity.startManualSync();
							} else {
								AppSession.getInstance().setPendingCommand(null);
								refreshPending = false;
								activity.onStartSurveyCommand(cmd);
							}
						} else {
							if (refreshPending) {
								refreshPending = false;
								activity.autoSync(true);
							}
						}
					}
					if (listener != null) {
						listener.onChanged();
					}
				}
			});
		} catch (final Exception e) {
			// If activity is null, runOnUiThread throws, the exception is printed and the listener
			// is not called.
			e.printStackTrace();
		}
	}
}

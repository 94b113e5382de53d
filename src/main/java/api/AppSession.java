package api;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

/**
 * Process-wide state shared by the main activity, the sync and the survey screen.
 */
public class AppSession {
	private static AppSession instance;

	public boolean syncInProgress;
	public boolean submitted;
	public boolean conflictSkipped;
	public String syncingSurveyKey;

	private MobiAudit activity;
	/**
	 * Profile id followed by survey id of the survey open on screen, or null.
	 */
	private String currentSurveyKey;
	private StartSurveyCommand pendingCommand;
	private SyncCallback syncCallback;
	private boolean debugMode;

	public static AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}

	public MobiAudit getActivity() {
		return activity;
	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}

	public String getCurrentSurveyKey() {
		return currentSurveyKey;
	}

	public void setCurrentSurveyKey(String currentSurveyKey) {
		this.currentSurveyKey = currentSurveyKey;
	}

	public StartSurveyCommand getPendingCommand() {
		return pendingCommand;
	}

	public void setPendingCommand(StartSurveyCommand pendingCommand) {
		this.pendingCommand = pendingCommand;
	}

	public SyncCallback getSyncCallback() {
		return syncCallback;
	}

	public void setSyncCallback(SyncCallback syncCallback) {
		this.syncCallback = syncCallback;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
}

/*
 * Pairs a profile id and a survey id, both fixed at construction, with one mutable flag saying
 * whether a sync must run before the survey opens.
 */
package com.cylara.mobiaudit.sync.dao;

/**
 * A survey to open once the inbox is loaded. With runSync set, the inbox is synced first and the
 * command stays pending until the sync has finished.
 */
public class StartSurveyCommand {
	private final String profileId;
	private final String surveyId;
	private boolean runSync;

	public StartSurveyCommand(String profileId, String surveyId, boolean runSync) {
		this.profileId = profileId;
		this.surveyId = surveyId;
		this.runSync = runSync;
	}

	public String getProfileId() {
		return profileId;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public boolean isRunSync() {
		return runSync;
	}

	/**
	 * Lets whoever holds the command turn off the sync requirement without building a new command.
	 */
	public void setRunSync(boolean runSync) {
		this.runSync = runSync;
	}
}

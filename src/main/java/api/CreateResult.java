package api;

/**
 * The reply to addSurvey: when created, the new server id and version of the survey.
 */
public class CreateResult {
	private final boolean created;
	private final String serverId;
	private final String versionId;

	public CreateResult(boolean created, String serverId, String versionId) {
		this.created = created;
		this.serverId = serverId;
		this.versionId = versionId;
	}

	public boolean isCreated() {
		return created;
	}

	public String getServerId() {
		return serverId;
	}

	public String getVersionId() {
		return versionId;
	}
}

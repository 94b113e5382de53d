package api;

import com.cylara.mobiaudit.dao.Survey;

/**
 * One step of a sync shown to the user. A field left null keeps what is already shown. from and
 * to are set for a conflict: the device's copy of a survey and the server's.
 */
public class ProgressMessage {
	private String header;
	private String title;
	private String message;
	private Long progress;
	private Long max;
	private Survey from;
	private Survey to;

	public ProgressMessage() {
	}

	/**
	 * header is HTML, naming the profile being synced.
	 */
	public ProgressMessage(String header) {
		this.header = header;
	}

	public ProgressMessage setTitle(String title) {
		this.title = title;
		return this;
	}

	public ProgressMessage setMessage(String message) {
		this.message = message;
		return this;
	}

	public ProgressMessage setProgress(long progress) {
		this.progress = progress;
		return this;
	}

	public ProgressMessage setMax(long max) {
		this.max = max;
		return this;
	}

	public ProgressMessage setFrom(Survey from) {
		this.from = from;
		return this;
	}

	public ProgressMessage setTo(Survey to) {
		this.to = to;
		return this;
	}

	public String getHeader() {
		return header;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public Long getProgress() {
		return progress;
	}

	public Long getMax() {
		return max;
	}

	public Survey getFrom() {
		return from;
	}
}

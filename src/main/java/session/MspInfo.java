/*
 * Immutable record of one MSP site of an account, built from each msp element that
 * SessionResponse.parse reads. extractUrls turns a list of these into their URLs.
 */
package session;

import java.util.ArrayList;
import java.util.List;

/**
 * One MSP site that a single-login account works for.
 */
public class MspInfo {
	private final String id;
	private final String name;
	private final String url;
	private final String email;
	private final String phone;

	public MspInfo(String id, String name, String url, String email, String phone) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.email = email;
		this.phone = phone;
	}

	/**
	 * Keeps the input order and gives an empty list for an empty input.
	 */
	public static List<String> extractUrls(List<MspInfo> infos) {
		List<String> urls = new ArrayList<>();
		for (MspInfo info : infos) {
			urls.add(info.getUrl());
		}
		return urls;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}

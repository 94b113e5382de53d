/*
 * Parses the XML reply that lists an account's MSP sites into an alias and a list of MspInfo.
 * parse is the only way to build an instance. It rejects any root whose stat attribute is not
 * "ok".
 */
package session;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The MSP list reply of a single-login account:
 * {@code <Response stat="ok" identityAlias="…"><msp id="…" name="…" url="…" email="…" phone="…"/>…</Response>}.
 */
public class SessionResponse {
	private String alias;
	private final ArrayList<MspInfo> mspList = new ArrayList<>();

	/**
	 * Throws when the reply is not XML or not an ok response.
	 */
	public static SessionResponse parse(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!"ok".equals(root.getAttribute("stat"))) {
			// The whole reply text goes into the message.
			throw new Exception("MSP list refused: " + xml);
		}
		SessionResponse response = new SessionResponse();
		// getAttribute gives an empty string for a missing attribute, so hasAttribute is what
		// makes a missing alias come out as null.
		response.alias = root.hasAttribute("identityAlias") ? root.getAttribute("identityAlias") : null;
		// Finds msp elements at any depth, in document order. A missing attribute on one of them
		// becomes an empty string in MspInfo.
		NodeList msps = root.getElementsByTagName("msp");
		for (int i = 0; i < msps.getLength(); i++) {
			Element e = (Element) msps.item(i);
			response.mspList.add(new MspInfo(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("url"),
					e.getAttribute("email"), e.getAttribute("phone")));
		}
		return response;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Returns the list itself, so a caller's changes show in later calls.
	 */
	public ArrayList<MspInfo> getMspList() {
		return mspList;
	}
}

/*
 * Converts text to and from the encodings the app's requests and replies use: form/URL encoding,
 * JavaScript escape and unescape, and JSON string escaping. It also pulls single values out of
 * form-style and XML replies, and encrypts and decrypts text with AES. Every method is static and
 * keeps no state of its own; encrypt and both decrypt paths share the key and cipher set-up in
 * EncryptedStreams. Encrypted text is Base64 of a 16-byte random IV followed by the ciphertext, so
 * decrypt can split off the IV without being told where it ends.
 */
package util;

import android.util.Base64;

import com.cylara.mobiaudit.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import storage.EncryptedStreams;

/**
 * Text helpers for requests and replies, and the text cipher of the profiles file.
 */
public class RequestUtil {

	/**
	 * Punctuation that escape() leaves as it is, besides ASCII letters and digits; every other
	 * character is percent-encoded.
	 */
	private static final String JS_SAFE = "@*_+-./";

	/**
	 * Form and URL encoding in UTF-8. Null gives "".
	 */
	public static String encode(String value) {
		// Null gives the empty string here, whereas escape, unescape and escapeJson give null
		// back.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch only satisfies
			// the checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The same as JavaScript's escape(), so a page can read the text back with unescape().
	 */
	public static String escape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || JS_SAFE.indexOf(c) >= 0) {
				out.append(c);
			} else if (c < 256) {
				out.append(String.format("%%%02X", (int) c));
			} else {
				// Wider characters take the %u form with four digits: '€' (0x20AC) gives "%u20AC".
				// The loop walks chars, not code points, so each half of a surrogate pair gets its
				// own %u escape.
				out.append(String.format("%%u%04X", (int) c));
			}
		}
		return out.toString();
	}

	/**
	 * The same as JavaScript's unescape(): "%XX" and "%uXXXX" become characters, anything else
	 * stays.
	 */
	public static String unescape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c == '%') {
				// The %u form is tried first, so "%u20AC" is read as one character rather than as
				// "%u" followed by text. The length test comes before isHex so that isHex never
				// reads past the end.
				if (i + 6 <= value.length() && value.charAt(i + 1) == 'u' && isHex(value, i + 2, 4)) {
					out.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				}
				if (i + 3 <= value.length() && isHex(value, i + 1, 2)) {
					out.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 3;
					continue;
				}
			}
			// A '%' that starts neither form, such as "%zz" or "%4" at the very end, is copied
			// literally.
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/**
	 * Looks at count chars from start and reads no further; callers check beforehand that start +
	 * count fits in the string.
	 */
	private static boolean isHex(String s, int start, int count) {
		for (int i = start; i < start + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Escapes text for the inside of a JSON string. Null stays null.
	 */
	public static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/**
	 * A JSON value: the text in quotes, or null.
	 */
	public static String wrapQuoted(String value) {
		// The text goes in unchanged, so any quotes or backslashes in it must already be escaped,
		// as escapeJson's output is.
		return value == null ? "null" : "\"" + value + "\"";
	}

	public static <T> boolean sameValue(T a, T b) {
		// Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise
		// equals decides.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Unifies line endings, so that texts from the server and from files compare equal.
	 */
	public static String normalize(String text) {
		// CRLF is replaced before lone CR. In the other order "a\r\nb" would become "a\n\nb"
		// instead of "a\nb".
		return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * The value of key in a form-encoded or line-separated reply such as "stat=ok&id=3"; null
	 * when the key is absent.
	 */
	public static String extractValue(String body, String key) {
		// The key must stand at the start of the body or after '&' or whitespace. Asking for "id"
		// in "stat=ok&xid=2&id=3" therefore skips "xid" and gives "3". The value runs up to the
		// next '&' or line end.
		Matcher m = Pattern.compile("(?:^|[&\\s])" + Pattern.quote(key) + "=([^&\\r\\n]*)").matcher(body);
		if (!m.find()) {
			return null;
		}
		try {
			// URLDecoder turns '+' into a space and %XX sequences into UTF-8 bytes. A malformed
			// escape makes it throw, and then the trimmed raw value is returned instead.
			return URLDecoder.decode(m.group(1).trim(), "UTF-8");
		} catch (Exception e) {
			return m.group(1).trim();
		}
	}

	/**
	 * The value of an XML attribute (name="value") or element (&lt;name&gt;value&lt;/name&gt;);
	 * null when neither is there.
	 */
	public static String extractXmlValue(String xml, String name) {
		String q = Pattern.quote(name);
		// The attribute form is tried first and needs whitespace before the name, so looking up
		// "id" does not match xid="...".
		Matcher m = Pattern.compile("\\s" + q + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
		if (!m.find()) {
			// The element form only matches content without '<', so an element that has child tags
			// is not found and the method returns null.
			m = Pattern.compile("<" + q + ">([^<]*)</" + q + ">").matcher(xml);
			if (!m.find()) {
				return null;
			}
		}
		// &amp; is decoded last, so that "&amp;lt;" ends as the literal text "&lt;" rather than
		// "<".
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/**
	 * AES with the install's key (EncryptedStreams), as Base64 text with the IV in front.
	 */
	public static String encrypt(String text) {
		// A fresh random IV on every call makes the same text encrypt differently each time;
		// decrypt reads the IV back from the first 16 bytes.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		try {
			byte[] data = EncryptedStreams.cipher(Cipher.ENCRYPT_MODE, EncryptedStreams.getKey(), iv)
					.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// copyOf widens the IV array to the full output length, and the ciphertext is then
			// copied in right after the IV.
			byte[] out = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Cipher failures are rethrown unchecked, so callers only ever see
			// IllegalStateException here.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Uses the install's current key; the format is the one encrypt writes, read by the private
	 * overload.
	 */
	public static String decrypt(String text) {
		return decrypt(text, EncryptedStreams.getKey());
	}

	/**
	 * The legacy profiles file was written with a key made from the app's package name.
	 */
	public static String decryptLegacy(String text) {
		try {
			// The SHA-256 digest of the package name is 32 bytes, and it is used directly as the
			// AES key bytes.
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(BaseApplication.getAppContext().getPackageName().getBytes(StandardCharsets.UTF_8));
			return decrypt(text, new SecretKeySpec(digest, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decrypt(String text, SecretKey key) {
		// Surrounding whitespace is trimmed before Base64 decoding. The first 16 decoded bytes
		// become the IV and the rest is decrypted, which mirrors the layout encrypt produces.
		byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
		try {
			byte[] plain = EncryptedStreams.cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16))
					.doFinal(in, 16, in.length - 16);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}

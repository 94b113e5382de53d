/*
 * Encrypts and decrypts app files with AES/CBC under a single key per install. getKey creates the
 * key lazily, stores it and caches it. encryptStream writes a fresh 16-byte IV in the clear and
 * then the ciphertext, and decryptStream reads that IV back before decrypting. For example, 10
 * plaintext bytes become 16 IV bytes plus one padded 16-byte block, 32 bytes in all.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cylara.mobiaudit.BaseApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES streams for the app's private files. The key is made once per install and kept in the
 * app's private preferences; each stream starts with its own random IV.
 */
public class EncryptedStreams {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * Cached after the first getKey call and shared by every stream of the process.
	 */
	private static SecretKey key;

	/**
	 * Synchronized so that two first callers cannot each generate a different key.
	 */
	public static synchronized SecretKey getKey() {
		if (key == null) {
			SharedPreferences prefs = BaseApplication.getAppContext().getSharedPreferences("EncryptedStreams",
					Context.MODE_PRIVATE);
			String stored = prefs.getString("key", null);
			if (stored == null) {
				try {
					KeyGenerator generator = KeyGenerator.getInstance("AES");
					generator.init(256);
					key = generator.generateKey();
				} catch (GeneralSecurityException e) {
					throw new IllegalStateException(e);
				}
				// commit writes synchronously, so the key is stored before any data is encrypted
				// with it. If this entry is lost, files written earlier can no longer be read.
				prefs.edit().putString("key", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
			} else {
				key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
			}
		}
		return key;
	}

	/**
	 * Setup failures are thrown as IllegalStateException, so callers need no checked handling.
	 */
	public static Cipher cipher(int mode, SecretKey key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An empty stream (a file not written yet) stays empty.
	 */
	public static InputStream decryptStream(InputStream in) {
		byte[] iv = new byte[16];
		int read = 0;
		try {
			// read may return fewer bytes than asked, so the loop continues until all 16 IV bytes
			// have arrived.
			while (read < iv.length) {
				int n = in.read(iv, read, iv.length - read);
				// End of stream before any byte means an empty file, which is passed on
				// undecrypted. End of stream after part of the IV is an error.
				if (n < 0 && read == 0) {
					return in;
				} else if (n < 0) {
					throw new IOException("Encrypted stream too short");
				}
				read += n;
			}
		} catch (IOException e) {
			// Wrapped because this method declares no checked exception.
			throw new UncheckedIOException(e);
		}
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, getKey(), iv));
	}

	/**
	 * Closing the returned stream writes the last block and closes out.
	 */
	public static OutputStream encryptStream(OutputStream out) throws IOException {
		byte[] iv = new byte[16];
		// A new random IV for each stream, so equal plaintexts give different ciphertexts.
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, getKey(), iv));
	}
}

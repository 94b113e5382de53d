/*
 * A read-only content provider: openFile and getType both resolve a URI first as an attachment
 * address and otherwise as a plain file path. An attachment URI needs exactly four path segments
 * starting with "attachment", and its file comes from AttachmentStore and FileStore. Any other
 * path is served only if its canonical form lies under FileUtils.getStorageDir(); everything else
 * raises FileNotFoundException. query, insert, delete and update do nothing.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.model.AttachmentStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import util.FileStore;
import util.FileUtils;

/**
 * Serves the app's files to the survey page, read-only, at the URLs the bridge builds from
 * BaseApplication.getContentAuthority(): "/attachment/<profile>/<survey>/<attachment id>" for an
 * attachment, or the absolute path of a file under the app's base directory.
 */
public class LocalFileContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	private static AttachmentImage attachment(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 4 || !"attachment".equals(segments.get(0))) return null;
		// An id not in the survey's map yields null, and the URI then falls back to path handling.
		return AttachmentStore.getInstance().getAttachments(segments.get(1), segments.get(2)).get(segments.get(3));
	}

	private static File file(Uri uri) throws FileNotFoundException {
		AttachmentImage attachment = attachment(uri);
		if (attachment != null) return FileStore.getFile(attachment.isInternalFile(), attachment.getFilename());
		try {
			// Canonical paths resolve ".." and links, so "<base>/../other" fails the prefix test,
			// and the trailing separator stops a sibling such as "/datax" passing for "/data".
			String base = FileUtils.getStorageDir().getCanonicalPath() + File.separator;
			File file = new File(uri.getPath());
			if (file.getCanonicalPath().startsWith(base)) return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored; the descriptor is always read-only.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		AttachmentImage attachment = attachment(uri);
		// A stored MIME type wins; otherwise the type is guessed from the extension of the
		// original name, or of the URI path for plain files.
		if (attachment != null && attachment.getAttachmentMimeType() != null) return attachment.getAttachmentMimeType();
		String path = attachment != null ? String.valueOf(attachment.getOriginalName()) : uri.getPath();
		// Text after the last dot, lowercased: "Photo.JPG" gives "jpg". With no dot the whole path
		// is looked up, and String.valueOf turns a null original name into "null".
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

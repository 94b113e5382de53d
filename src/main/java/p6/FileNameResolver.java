package p6;

import android.webkit.URLUtil;

public class FileNameResolver {

    /**
     * The name of a download, from its Content-Disposition, else its URL and MIME type.
     */
    public static String resolveName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}

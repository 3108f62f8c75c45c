package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Resolves a persisted document tree to the filesystem path it stands for.
 */
public class DocumentPaths {

    /**
     * The tree's document id "primary:Dir" gives the primary external storage + "/Dir", and
     * "<uuid>:Dir" gives "/storage/<uuid>/Dir". An id with nothing after the colon gives just the
     * volume root. The result has no trailing slash.
     */
    public static String getPath(Context context, Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        String[] split = docId.split(":", 2);
        String volume = split[0];
        String relative = split.length > 1 ? split[1] : "";

        String root = "primary".equals(volume)
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + volume;

        return relative.isEmpty() ? root : root + "/" + relative;
    }
}

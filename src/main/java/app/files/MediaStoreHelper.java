/*
 * Keeps the media index in line with files created or removed elsewhere. Below Android Q it edits
 * rows of the external Files table keyed by the DATA path column. From Q on it hands the paths to
 * the media scanner instead. collectPaths gathers a folder tree's paths for these calls.
 */
package app.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {

    public static void removeFromMediaStore(Context context, List<String> paths) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            for (String path : paths) {
                // Deletes each row whose DATA column equals the path exactly. Rows for files
                // inside a removed folder go only if their paths are in the list too.
                contentResolver.delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.Files.FileColumns.DATA + "=?",
                        new String[]{path});
            }
        } else {
            String[] allPaths = new String[paths.size()];
            paths.toArray(allPaths);

            // scanFile runs asynchronously with no callback, so the index may not be updated yet
            // when this returns.
            MediaScannerConnection.scanFile(context, allPaths, null, null);
        }
    }

    /**
     * Lists paths in pre-order, each directory before its contents. Example: for folder A holding
     * B/c.txt with init true, the result is A, A/B, A/B/c.txt. Recursive calls pass false because
     * the parent's loop already added the child directory.
     */
    public static List<String> collectPaths(File file, boolean init) {
        List<String> paths = new ArrayList<>();

        if (init) {
            paths.add(file.getAbsolutePath());
        }

        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                paths.add(f.getAbsolutePath());

                if (f.isDirectory()) {
                    List<String> childPaths = collectPaths(f, false);
                    if (childPaths.size() > 0) paths.addAll(childPaths);
                }
            }
        }

        return paths;
    }

    public static void addToMediaStore(Context context, List<String> paths) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DATA, path);
                contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
            }
        } else {
            String[] allPaths = new String[paths.size()];
            paths.toArray(allPaths);

            MediaScannerConnection.scanFile(context, allPaths, null, null);
        }
    }
}

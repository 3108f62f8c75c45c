/*
 * Static helpers shared by the file screens: storage-space figures, breadcrumb buttons,
 * extension-based type checks, size text, reflection lookups that return null instead of throwing,
 * list layout setup, toasts and sorting. FileOps.buildEntries fills its FileItem list through
 * findVolume, getTypeCode, formatSize and isSymbolicLink. sortEntries then reorders that same list
 * in place. The type predicates compare exact strings, so callers must pass a lowercase extension
 * that includes the leading dot, such as ".jpg". No state is kept between calls.
 */
package app.files;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FileItem;
import app.model.StorageVolume;

import fm.file.manager.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileHelper {

    /**
     * Computes both sizes from StatFs block counts and stores them on the volume; free space
     * counts only the blocks available to applications.
     */
    public static void updateSpace(StorageVolume volume) {
        StatFs stats = new StatFs(volume.getPath());

        long blockSize;
        long blockCount;
        long availableBlocks;

        // Before API 18 only the int-returning getters exist; from then on the long variants are
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stats.getBlockSize();
            blockCount = stats.getBlockCount();

            //noinspection deprecation
            availableBlocks = stats.getAvailableBlocks();
        } else {
            blockSize = stats.getBlockSizeLong();
            blockCount = stats.getBlockCountLong();
            availableBlocks = stats.getAvailableBlocksLong();
        }

        // Example: 1,000 available blocks of 4,096 bytes give 4,096,000 free bytes; multiplying in
        // long keeps multi-terabyte totals exact.
        long freeSize = availableBlocks * blockSize;
        long totalSize = blockCount * blockSize;

        volume.setTotalSize(totalSize);
        volume.setFreeSize(freeSize);
    }

    /**
     * Rebuilds the row from scratch with one button per path segment. Each button's tag holds the
     * path up to and including that segment, so the shared click listener can navigate by reading
     * the tag.
     */
    public static void buildBreadcrumb(Context context, View.OnClickListener clickListener, LinearLayout layout, String path) {
        layout.removeAllViews();

        // String.split drops trailing empty strings, so a trailing slash adds no extra button,
        // while a leading slash yields an empty first segment.
        String[] nav = path.split("/");
        int counter = 0;
        String previous = "";
        for (String s : nav) {
            if (counter > 0) {
                previous = previous + "/";
            }

            previous = previous + s;

            Button btn = (Button) View.inflate(context, R.layout.btn_breadcrumb, null);

            // Example for "/storage/emulated/0": the segments are "", "storage", "emulated" and
            // "0". The first button is labelled "/" but tagged with the empty string, and the next
            // tags are "/storage", "/storage/emulated" and "/storage/emulated/0".
            if (counter == 0 && s.equals("")) {
                s = "/";
            }

            btn.setText(s);
            btn.setOnClickListener(clickListener);
            btn.setTag(previous);

            layout.addView(btn);
            counter++;
        }
    }

    /**
     * Returns the first volume, in list order, whose path is a string prefix of path, and falls
     * back to the first volume when none matches; an empty list throws IndexOutOfBoundsException.
     * Because this is a plain prefix test and the loop stops at the first hit, list order decides
     * between volumes whose paths nest.
     */
    public static StorageVolume findVolume(List<StorageVolume> storageVolumes, String path) {
        StorageVolume storageVolume = storageVolumes.get(0);
        for (StorageVolume volume : storageVolumes) {
            if (path.startsWith(volume.getPath())) {
                storageVolume = volume;
                break;
            }
        }

        return storageVolume;
    }

    public static Class<?> findClass(String name) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        return clazz;
    }

    public static String formatSize(long size) {
        return formatBytes(size);
    }

    /**
     * Returns the code of the first matching predicate, or "2" when none match; HTML extensions
     * are not tested here and also get "2". The extension sets tested here do not overlap, so the
     * order of the checks does not change the result. FileOps.buildEntries assigns "1" to
     * directories itself and calls this only for files.
     */
    public static String getTypeCode(String ext) {
        String typeCode = "2";

        if (isText(ext)) {
            typeCode = "3";
        } else if (isPdf(ext)) {
            typeCode = "4";
        } else if (isAudio(ext)) {
            typeCode = "6";
        } else if (isArchive(ext)) {
            typeCode = "7";
        } else if (isVideo(ext)) {
            typeCode = "8";
        } else if (isImage(ext)) {
            typeCode = "12";
        } else if (isDocument(ext)) {
            typeCode = "9";
        } else if (isSpreadsheet(ext)) {
            typeCode = "10";
        } else if (isPresentation(ext)) {
            typeCode = "11";
        } else if (isApk(ext)) {
            typeCode = "5";
        }

        return typeCode;
    }

    /**
     * A null class is routed into the NoSuchMethodException handler, so a null from findClass can
     * be passed straight in and yields null here. getMethod only sees public methods, including
     * inherited ones.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {

        Method method = null;
        try {
            if (clazz == null) throw new NoSuchMethodException();
            method = clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return method;
    }

    /**
     * exp is the whole power of 1024 below the value and indexes "KMGTPE" from K upward. Example:
     * 1536 bytes gives log(1536)/log(1024) ≈ 1.06, so exp is 1, the prefix is "K" and the text is
     * "1.50 KB", using the default locale's decimal separator. Values under 1024 print as whole
     * bytes, such as "512 B".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("" + "KMGTPE".charAt(exp - 1));

        return String.format(Locale.getDefault(), "%.2f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * Any failure, including an exception thrown by the invoked method itself, is printed and
     * turned into a null return. A caller therefore cannot tell a failure from a method that
     * returned null or void.
     */
    public static Object invokeMethod(Method method, Object object, Object... args) {
        Object value = null;
        try {
            value = method.invoke(object, args);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Check symbolic link
     *
     * @param file file object
     * @return true / false
     */
    public static boolean isSymbolicLink(java.io.File file) throws IOException {
        // Only the parent is canonicalized first, so links among the ancestors are resolved away
        // and the final comparison detects a link at the last path element alone. Example: if
        // /sdcard links to /storage/emulated/0, then /sdcard/a.txt becomes
        // /storage/emulated/0/a.txt before the check and counts as a link only if a.txt itself is
        // one.
        if (file.getParentFile() != null) {
            File canonicalParent = file.getParentFile().getCanonicalFile();
            file = new File(canonicalParent, file.getName());
        }

        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    public static boolean isApk(String ext) {
        return ext.equals(".apk");
    }

    public static boolean isPdf(String ext) {
        return ext.equals(".pdf");
    }

    public static boolean isText(String ext) {
        return ext.equals(".txt") || ext.equals(".php") || ext.equals(".xml") || ext.equals(".css") || ext.equals(".java") || ext.equals(".c") || ext.equals(".cpp") || ext.equals(".h") || ext.equals(".js") || ext.equals(".csv");
    }

    public static boolean isImage(String ext) {
        return ext.equals(".png") || ext.equals(".bmp") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".gif") || ext.equals(".tiff") || ext.equals(".tif") || ext.equals(".heic") || ext.equals(".heif");
    }

    public static boolean isAudio(String ext) {
        return ext.equals(".mp3") || ext.equals(".wav") || ext.equals(".wma") || ext.equals(".ogg") || ext.equals(".m4a") || ext.equals(".m3u") || ext.equals(".m3u8") || ext.equals(".pls") || ext.equals(".xspf");
    }

    public static boolean isVideo(String ext) {
        return ext.equals(".mp4") || ext.equals(".avi") || ext.equals(".mpg") || ext.equals(".mov") || ext.equals(".3gp") || ext.equals(".m4v") || ext.equals(".wmv") || ext.equals(".mkv");
    }

    public static boolean isArchive(String ext) {
        return ext.equals(".zip") || ext.equals(".rar") || ext.equals(".7z") || ext.equals(".gz");
    }

    public static boolean isHtml(String ext) {
        return ext.equals(".html") || ext.equals(".htm") || ext.equals(".shtml");
    }

    public static boolean isSpreadsheet(String ext) {
        return ext.equals(".xls") || ext.equals(".xlsx");
    }

    public static boolean isDocument(String ext) {
        return ext.equals(".doc") || ext.equals(".docx");
    }

    public static boolean isPresentation(String ext) {
        return ext.equals(".ppt") || ext.equals(".pptx");
    }

    /**
     * Switches the list between a four-column grid and a vertical list with dividers, keeping
     * roughly the same scroll position across the swap.
     */
    public static void setupLayout(Context context, RecyclerView rv, String type) {
        int scrollPosition = 0;
        if (rv.getLayoutManager() != null) {
            // The cast works for both managers this method installs, because GridLayoutManager
            // extends LinearLayoutManager.
            scrollPosition = ((LinearLayoutManager) rv.getLayoutManager())
                    .findFirstVisibleItemPosition();
        }

        // Removes the decoration at index 0, where the list branch inserts its divider. Switching
        // to the grid therefore drops the divider, and repeated calls don't stack dividers.
        if (rv.getItemDecorationCount() > 0) {
            rv.removeItemDecorationAt(0);
        }

        RecyclerView.LayoutManager layoutManager = null;

        if ("grid".equals(type)) {
            layoutManager = new GridLayoutManager(context, 4);
        } else {
            layoutManager = new LinearLayoutManager(context);
            rv.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL), 0);
        }

        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.scrollToPosition(scrollPosition);
    }

    public static void showToast(Context context, int resString) {
        Toast.makeText(context, resString, Toast.LENGTH_SHORT)
                .show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Reorders entries in place with all directories ahead of all files, and sorts each group
     * separately by the key chosen from position.
     */
    public static void sortEntries(List<FileItem> entries, int position) {
        List<FileItem> sortedDirectories = new ArrayList<>();
        List<FileItem> sortedFiles = new ArrayList<>();

        int len = entries.size();
        for (int i = 0; i < len; i++) {
            FileItem entry = entries.get(i);
            if (entry.isDirectory()) {
                sortedDirectories.add(entry);
            } else {
                sortedFiles.add(entry);
            }
        }

        String sortBy = "name";
        // Positions 0 and 1 sort by name, 2 and 3 by modification time, and 4 and 5 by size. Any
        // other value falls back to ascending name order, because it neither changes sortBy nor
        // triggers the reverse.
        if (position == 2 || position == 3) sortBy = "lastModified";
        if (position == 4 || position == 5) sortBy = "sizeBytes";

        Collections.sort(sortedDirectories, new FileEntryComparator(sortBy));
        Collections.sort(sortedFiles, new FileEntryComparator(sortBy));

        // Odd positions mean descending, done by reversing the ascending result. For size,
        // directories are not reversed; buildEntries gives every directory 0 bytes, so they
        // compare equal and the stable sort keeps their incoming order.
        if (position == 1 || position == 3 || position == 5) {
            if (!sortBy.equals("sizeBytes")) {
                Collections.reverse(sortedDirectories);
            }
            Collections.reverse(sortedFiles);
        }

        // The caller's list object is refilled rather than replaced, so anything else holding this
        // reference sees the new order.
        entries.clear();
        entries.addAll(sortedDirectories);
        entries.addAll(sortedFiles);
    }

    public static void sortVolumes(List<StorageVolume> volumes) {
        Collections.sort(volumes, new VolumeComparator());
    }

    /**
     * Any key other than "lastModified" or "sizeBytes" compares names case-insensitively;
     * String.valueOf turns a null name into the text "null".
     */
    private static class FileEntryComparator implements Comparator<FileItem> {
        String sortBy = "";

        FileEntryComparator(String sortBy) {
            this.sortBy = sortBy;
        }


        @Override
        public int compare(FileItem f1, FileItem f2) {
            int d = 0;

            if (sortBy.equals("lastModified")) {
                d = new Date(f1.getLastModified()).compareTo(new Date(f2.getLastModified()));
            } else if (sortBy.equals("sizeBytes")) {
                d = Long.valueOf(f1.getSizeBytes()).compareTo(f2.getSizeBytes());
            } else {
                d = String.valueOf(f1.getName()).compareToIgnoreCase(String.valueOf(f2.getName()));
            }

            return d;
        }
    }

    /**
     * Scores each volume (non-primary 4, removable 3, readable 2, writable 1) and returns v2 minus
     * v1, so higher scores sort first. Example: a primary readable writable volume scores 3, while
     * a non-primary removable readable writable one scores 10 and is listed first.
     */
    private static class VolumeComparator implements Comparator<StorageVolume> {
        @Override
        public int compare(StorageVolume v1, StorageVolume v2) {
            int v1Order = 0;
            v1Order += !v1.isPrimary() ? 4 : 0;
            v1Order += v1.isRemovable() ? 3 : 0;
            v1Order += v1.isReadable() ? 2 : 0;
            v1Order += v1.isWritable() ? 1 : 0;

            int v2Order = 0;
            v2Order += !v2.isPrimary() ? 4 : 0;
            v2Order += v2.isRemovable() ? 3 : 0;
            v2Order += v2.isReadable() ? 2 : 0;
            v2Order += v2.isWritable() ? 1 : 0;

            return v2Order - v1Order;
        }
    }
}

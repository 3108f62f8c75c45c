/*
 * Unit tests for FileHelper's static helpers: sorting a file list in six orders, mapping
 * extensions to type codes, formatting byte sizes, building breadcrumb buttons from a path, and
 * picking the storage volume for a path. Most tests join their results into one string and compare
 * it with an expected string, so a single mismatch shows the whole order or row.
 */
package app.files;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.FileItem;
import app.model.StorageVolume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    /**
     * Builds a FileItem with only the fields the sort orders read: name, folder flag, modification
     * time and size.
     */
    private static FileItem item(String name, boolean dir, long modified, long size) {
        FileItem f = new FileItem();
        f.setName(name);
        f.setDirectory(dir);
        f.setLastModified(modified);
        f.setSizeBytes(size);
        return f;
    }

    private static String sorted(int position) {
        // The names differ only by case (b/B.txt, A/a.txt), and times and sizes tie across folders
        // and files, so each of the six orders gives a different result.
        List<FileItem> list = new ArrayList<>(Arrays.asList(item("c.txt", false, 3, 5), item("b", true, 1, 2),
                item("B.txt", false, 1, 10), item("A", true, 2, 1), item("a.txt", false, 2, 1)));
        FileHelper.sortEntries(list, position);
        StringBuilder names = new StringBuilder();
        for (FileItem f : list) names.append(f.getName()).append(' ');
        return names.toString().trim();
    }

    /** Folders first in every order; names ignore case; size-descending keeps folders ascending. */
    @Test
    public void sortEntriesSixOrders() {
        assertEquals("A b a.txt B.txt c.txt", sorted(0));
        assertEquals("b A c.txt B.txt a.txt", sorted(1));
        // Position 2 orders by time ascending: files B.txt(1), a.txt(2), c.txt(3), and folders
        // b(1) before A(2); position 3 reverses both groups.
        assertEquals("b A B.txt a.txt c.txt", sorted(2));
        assertEquals("A b c.txt a.txt B.txt", sorted(3));
        assertEquals("A b a.txt c.txt B.txt", sorted(4));
        // Files come out as B.txt(10), c.txt(5), a.txt(1), while the folders stay A(1), b(2).
        assertEquals("A b B.txt c.txt a.txt", sorted(5));
    }

    @Test
    public void typeCodePerClassOfExtension() {
        StringBuilder codes = new StringBuilder();
        for (String ext : new String[]{".txt", ".pdf", ".apk", ".mp3", ".zip", ".mp4", ".docx", ".xlsx", ".pptx", ".jpg", ".exe"})
            codes.append(FileHelper.getTypeCode(ext)).append(' ');
        assertEquals("3 4 5 6 7 8 9 10 11 12 2", codes.toString().trim());
    }

    @Test
    public void formatSizeBoundaries() {
        assertEquals("1023 B", FileHelper.formatSize(1023));
        // 1536 is 1.5 × 1024, so units step by 1024 and show two decimals; 1023 stays in bytes
        // with no decimals.
        assertEquals("1.50 KB", FileHelper.formatSize(1536));
        assertEquals("1.00 MB", FileHelper.formatSize(1024 * 1024));
    }

    @Test
    public void breadcrumbButtonsAndTags() {
        LinearLayout bar = new LinearLayout(RuntimeEnvironment.getApplication());
        FileHelper.buildBreadcrumb(RuntimeEnvironment.getApplication(), v -> { }, bar, "/storage/emulated");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button b = (Button) bar.getChildAt(i);
            shown.add(b.getText() + "=" + b.getTag());
        }
        // Each button shows one path segment and is tagged with the path up to that segment; the
        // root button's tag prints as empty.
        assertEquals(Arrays.asList("/=", "storage=/storage", "emulated=/storage/emulated"), shown);
    }

    /** The first volume whose path prefixes the path wins; with none, the first volume. */
    @Test
    public void findVolumeFirstPrefixMatchElseFirst() {
        List<StorageVolume> volumes = new ArrayList<>();
        for (String path : new String[]{"/storage/emulated/0", "/storage/12", "/storage/12/34"}) {
            StorageVolume v = new StorageVolume();
            v.setPath(path);
            volumes.add(v);
        }
        // Both /storage/12 and /storage/12/34 prefix the path, and the earlier one in the list
        // wins, not the longer match.
        assertSame(volumes.get(1), FileHelper.findVolume(volumes, "/storage/12/34/Music"));
        assertSame(volumes.get(0), FileHelper.findVolume(volumes, "/mnt/usb/x"));
    }
}

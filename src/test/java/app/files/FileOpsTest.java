/*
 * Exercises FileOps' file-system and document-file operations on real files in a TemporaryFolder
 * under Robolectric: building list entries, copying and deleting trees directly or through
 * DocumentFile, totalling folder sizes and resolving document tree URIs, plus MediaStoreHelper's
 * path walk. The copy and delete calls fill a list supplied by the caller with the paths they
 * touched. Where the walk order is not fixed, the tests compare those lists as sets.
 */
package app.files;

import android.content.Context;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filetask.FolderSizeTask;
import app.model.FileItem;
import app.model.StorageVolume;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
    /**
     * A fresh temporary root for each test, removed afterwards, so tests share no files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the given number of zero bytes to dir/name and creates missing parent folders, so
     * nested names such as "sub/b" work.
     */
    private static File write(File dir, String name, int bytes) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[bytes]); }
        return f;
    }

    /**
     * The expected path string for name under dir, in the same form that the operations record.
     */
    private static String p(File dir, String name) {
        return new File(dir, name).getPath();
    }

    /** Type codes, "N item" for folders and the flags of the volume the path lies on. */
    @Test
    public void buildEntries() throws IOException {
        File root = tmp.getRoot();
        write(root, "sub/x", 1);
        write(root, "sub/y", 1);
        StorageVolume other = new StorageVolume(), mine = new StorageVolume();
        other.setPath("/nowhere");
        mine.setPath(root.getPath());
        mine.setRemovable(true);
        List<FileItem> entries = new ArrayList<>();
        // The volume list puts a non-matching volume first, so song's removable flag can only come
        // from the volume whose path prefixes the temporary root.
        FileOps.buildEntries(new File[]{new File(root, "sub"), write(root, "Song.MP3", 3), write(root, "notes", 0)},
                entries, Arrays.asList(other, mine));

        FileItem sub = entries.get(0), song = entries.get(1);
        // sub holds x and y, so its size text counts two children instead of giving bytes.
        assertEquals("1 2 item", sub.getTypeCode() + " " + sub.getSizeText());
        // Upper-case .MP3 gets the same code 6 that .mp3 gets in FileHelperTest; "notes", which
        // has no extension, gets the code 2 that .exe gets there.
        assertEquals("6 3 B 3", song.getTypeCode() + " " + song.getSizeText() + " " + song.getSizeBytes());
        assertEquals("2", entries.get(2).getTypeCode());
        assertTrue(song.isRemovable() && song.isReadable() && song.isWritable());
    }

    /** Copies the tree and records what it copied; onto an existing folder it copies nothing. */
    @Test
    public void copyDirectory() throws IOException {
        File src = tmp.newFolder("src"), dst = new File(tmp.getRoot(), "dst");
        write(src, "a", 2);
        write(src, "sub/b", 5);
        List<String> copied = new ArrayList<>();
        // The list holds folders as well as files, including dst itself.
        FileOps.copyDirectory(src.getPath(), dst.getPath(), copied);
        assertEquals(new HashSet<>(Arrays.asList(dst.getPath(), p(dst, "a"), p(dst, "sub"), p(dst, "sub/b"))),
                new HashSet<>(copied));
        // The length check shows that file contents are written, not just names.
        assertEquals(5, new File(dst, "sub/b").length());

        write(src, "c", 1);
        copied.clear();
        // dst now exists, so this second call records nothing, and c, added to src since the first
        // call, is not copied.
        FileOps.copyDirectory(src.getPath(), dst.getPath(), copied);
        assertTrue(copied.isEmpty());
        assertFalse(new File(dst, "c").exists());
    }

    /** Through document files the copy lands in the named folder under the tree; the document walk deletes it again. */
    @Test
    public void copyAndDeleteThroughDocuments() throws IOException {
        File src = tmp.newFolder("src"), tree = tmp.newFolder("tree");
        write(src, "a", 2);
        write(src, "sub/b", 5);
        List<String> copied = new ArrayList<>();
        // The target path names tree/copy, while the parent document is tree itself and "copy" is
        // the folder to create under it.
        FileOps.copyDirectoryToDocuments(src.getPath(), p(tree, "copy"), DocumentFile.fromFile(tree), "copy", copied,
                RuntimeEnvironment.getApplication().getContentResolver());
        // A file-backed document gets the extension of its MIME type: "b" lands as "b.bin".
        assertEquals(5, new File(tree, "copy/sub/b.bin").length());
        assertEquals(2, new File(tree, "copy/a.bin").length());
        assertTrue(copied.containsAll(Arrays.asList(p(tree, "copy"), p(tree, "copy/sub"))));

        List<String> removed = new ArrayList<>();
        // The path and the document both point at tree/copy, and the recorded paths join that path
        // with each document's name, hence the .bin names.
        FileOps.deleteDocumentsRecursive(p(tree, "copy"), removed, DocumentFile.fromFile(new File(tree, "copy")));
        assertEquals(0, new File(tree, "copy").list().length);
        assertEquals(new HashSet<>(Arrays.asList(p(tree, "copy/a.bin"), p(tree, "copy/sub"), p(tree, "copy/sub/b.bin"))),
                new HashSet<>(removed));

        // Only the entry that the walk meets first has a document: the ones after it are not recorded.
        write(src, "z", 1);
        File first = src.listFiles()[0];
        write(tree, first.getName(), 1);
        removed.clear();
        // Here the path is src while the document is tree, and the single recorded path lies under
        // src, so recorded paths come from the path argument.
        FileOps.deleteDocumentsRecursive(src.getPath(), removed, DocumentFile.fromFile(tree));
        assertEquals(Arrays.asList(first.getAbsolutePath()), removed);
    }

    /** Empties the folder, keeps the folder itself and records each removed path. */
    @Test
    public void deleteRecursive() throws IOException {
        File dir = tmp.newFolder("d");
        write(dir, "a", 1);
        write(dir, "sub/b", 1);
        List<String> removed = new ArrayList<>();
        FileOps.deleteRecursive(dir.getPath(), removed);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertEquals(new HashSet<>(Arrays.asList(p(dir, "a"), p(dir, "sub"), p(dir, "sub/b"))), new HashSet<>(removed));
    }

    /** Totals {bytes, files, folders} including the folder itself; a cancelled task stops early. */
    @Test
    public void calculateSize() throws IOException {
        File dir = tmp.newFolder("s");
        write(dir, "a", 100);
        write(dir, "b", 50);
        // 100 + 50 + 10 gives 160 bytes; the two folders counted are s itself and sub.
        write(dir, "sub/c", 10);
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        FolderSizeTask task = new FolderSizeTask(null, null, text, null, text);
        assertArrayEquals(new long[]{160, 3, 2}, FileOps.calculateSize(task, dir, new long[3]));
        task.cancel(false);
        // After cancel only the start folder is counted: no bytes, no files, one folder.
        assertArrayEquals(new long[]{0, 0, 1}, FileOps.calculateSize(task, dir, new long[3]));
    }

    /** Tree uris resolve to paths; without a persisted permission there is no DocumentFile. */
    @Test
    public void documentTreePaths() {
        Context c = RuntimeEnvironment.getApplication();
        String authority = "com.android.externalstorage.documents";
        assertEquals(Environment.getExternalStorageDirectory() + "/Dir",
                DocumentPaths.getPath(c, DocumentsContract.buildTreeDocumentUri(authority, "primary:Dir")));
        // A volume id other than primary becomes a folder of that name under /storage.
        assertEquals("/storage/12AB-34CD/Dir",
                DocumentPaths.getPath(c, DocumentsContract.buildTreeDocumentUri(authority, "12AB-34CD:Dir")));
        // With nothing after the colon, the path ends at the volume folder without a trailing
        // slash.
        assertEquals("/storage/12AB-34CD",
                DocumentPaths.getPath(c, DocumentsContract.buildTreeDocumentUri(authority, "12AB-34CD:")));
        assertNull(FileOps.findDocumentFile(c, "/storage/12AB-34CD/Dir"));
    }

    /** Parents come before their contents; the start folder only with init. */
    @Test
    public void collectPathsParentFirst() throws IOException {
        File dir = tmp.newFolder("m");
        String leaf = write(dir, "a/b.txt", 1).getAbsolutePath(), a = p(dir, "a");
        write(dir, "c.txt", 1);
        // true includes the start folder, and it comes first.
        List<String> paths = MediaStoreHelper.collectPaths(dir, true);
        assertEquals(dir.getAbsolutePath(), paths.get(0));
        assertEquals(new HashSet<>(Arrays.asList(dir.getAbsolutePath(), a, leaf, p(dir, "c.txt"))), new HashSet<>(paths));
        assertTrue(paths.indexOf(a) < paths.indexOf(leaf));
        // Without it only a, a/b.txt and c.txt remain.
        assertEquals(3, MediaStoreHelper.collectPaths(dir, false).size());
    }
}

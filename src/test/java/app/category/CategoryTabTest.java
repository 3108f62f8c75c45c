/*
 * Opens the music, video, image and document tabs from the home screen against a content provider
 * registered under the "media" authority that answers from the ROWS table, and checks each tab's
 * title and rows. The music test also walks a copy, a cancelled delete and a confirmed delete,
 * then waits for the media scanner to be told of the removed path. Rows whose file is missing on
 * disk are never returned, so each test first creates every file.
 */
package app.category;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because Robolectric builds the provider instance itself, so the provider can reach
     * the test's folder only this way; start sets it before the provider is registered.
     */
    static File vol;
    /** The media index: content uri, file, mime type. */
    static final String[][] ROWS = {
            {"content://media/external/audio/media", "Music/a.mp3", null},
            {"content://media/external/audio/media", "Music/.h.mp3", null},
            {"content://media/external/audio/playlists", "Music/list.m3u", null},
            {"content://media/external/video/media", "v.mp4", null},
            {"content://media/external/images/media", "i.png", null},
            {"content://media/external/images/media", "50%25 #1.png", null},
            {"content://media/external/file", "d.pdf", "application/pdf"},
            {"content://media/external/file", "z.zip", "application/zip"}};

    /** The platform's media provider, as far as the categories ask it. */
    public static class MediaIndex extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            // A row matches on its exact uri; a null type matches only a query with no selection,
            // and a typed row matches only when the selection arguments list its type, so the
            // document query returns d.pdf and leaves out z.zip.
            for (String[] r : ROWS)
                if (r[0].equals(uri.toString()) && new File(vol, r[1]).exists()
                        && (r[2] == null ? sel == null : Arrays.asList(args).contains(r[2])))
                    c.addRow(new Object[]{c.getCount(), new File(vol, r[1]).getPath()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity start() throws Exception {
        vol = tmp.newFolder("vol");
        for (String[] r : ROWS) {
            // Creates parent folders such as Music first, so the nested rows pass the provider's
            // exists check.
            new File(vol, r[1]).getParentFile().mkdirs();
            new File(vol, r[1]).createNewFile();
        }
        MainActivity a = Host.start(vol);
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        return a;
    }

    private static List<String> open(MainActivity a, int button) {
        a.findViewById(button).performClick();
        Host.settle();
        // Settling first lets the list load; layOut makes its rows exist so their texts can be
        // read.
        return Host.texts(Host.layOut(Host.shown(a).getView().findViewById(R.id.fm_list)));
    }

    private static String title(MainActivity a) {
        // Reads the title from the custom view MyTabLayout sets on the current page's tab.
        return ((TextView) a.tabLayout.getTabAt(a.viewPager.getCurrentItem()).getCustomView()
                .findViewById(R.id.tab_title)).getText().toString();
    }

    @Test
    public void musicTabListsAudioAndPlaylistsOnceAndDeletes() throws Exception {
        MainActivity a = start();
        List<String> shown = open(a, R.id.home_btn_music);
        assertEquals("Music", title(a));
        assertTrue(shown.toString(), shown.contains("a.mp3") && shown.contains("list.m3u"));
        // The ".h.mp3" row is in the audio index with its file present, so its absence comes from
        // the tab leaving out names that start with a dot.
        assertFalse(shown.contains(".h.mp3") || shown.contains("v.mp4"));

        a.viewPager.setCurrentItem(0);
        Host.idle();
        open(a, R.id.home_btn_music);
        // Two pages, home and one Music tab, with page 1 shown: opening Music again selects the
        // tab already open instead of adding a second.
        assertEquals(2, a.pagerAdapter.getCount());
        assertEquals(1, a.viewPager.getCurrentItem());

        RecyclerView list = Host.shown(a).getView().findViewById(R.id.fm_list);
        Host.tap(list, 1, true); // names ascending: a.mp3, list.m3u
        Host.shown(a).getView().findViewById(R.id.btn_copy).performClick();
        Host.tap(list, 0, true);
        // Copy has staged list.m3u; a.mp3 is now the item selected for delete.
        Host.shown(a).getView().findViewById(R.id.btn_delete).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("list.m3u", a.clipboardFiles.get(0).getName()); // a cancelled delete keeps the copy staged
        assertEquals(1, a.clipboardFiles.size());
        Host.shown(a).getView().findViewById(R.id.btn_delete).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String song = new File(vol, "Music/a.mp3").getPath();
        // The delete finishes off the main looper, so this polls up to 100 times, 20 ms apart,
        // about 2 seconds in all, until the scanner has been told of the song's path.
        for (int i = 0; i < 100 && !ShadowMediaScannerConnection.getSavedPaths().contains(song); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertFalse(new File(song).exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song));
        Host.settle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void eachCategoryListsItsOwnMedia() throws Exception {
        MainActivity a = start();
        assertEquals("v.mp4", open(a, R.id.home_btn_video).get(0));
        assertEquals("Video", title(a));
        a.viewPager.setCurrentItem(0);
        assertTrue(open(a, R.id.home_btn_image).contains("i.png"));
        assertEquals("Image", title(a));
        a.viewPager.setCurrentItem(0);
        List<String> docs = open(a, R.id.home_btn_document);
        assertEquals("Document", title(a));
        // The zip is in the file index too, so its absence shows the document query's selection
        // arguments leave out its type.
        assertTrue(docs.toString(), docs.contains("d.pdf") && !docs.contains("z.zip"));
    }

    /** The index holds plain paths: '#' and '%' are part of a file's name. */
    @Test
    public void aNameWithHashOrPercentIsListedAsItIs() throws Exception {
        List<String> shown = open(start(), R.id.home_btn_image);
        // If the path were URI-decoded, "%25" would turn into "%" and "#" would start a fragment,
        // and the listed name would no longer match.
        assertTrue(shown.toString(), shown.contains("50%25 #1.png"));
    }
}

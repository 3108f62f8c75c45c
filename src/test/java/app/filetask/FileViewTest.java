/*
 * Drives the app through Robolectric as a user would, using Explorer's helpers: each test starts
 * MainActivity on a temporary volume, taps rows and buttons, then reads the resulting dialogs,
 * intents, toasts and preferences. Properties counts in the background, so shown() polls until the
 * dialog's progress bar is gone before it reads the texts.
 */
package app.filetask;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import static app.filetask.Explorer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Properties, Sort and Open a file in an explorer tab. */
@RunWith(RobolectricTestRunner.class)
public class FileViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new volume folder for each test, made in volume() before the test runs.
     */
    private File vol;

    @Before
    public void volume() throws Exception {
        vol = tmp.newFolder("vol");
    }

    /** One folder's details with its size and counts from the background, then two items' totals. */
    @Test
    public void properties() throws Exception {
        // Explorer.files writes each file's own path as its content, so x.txt is 7 bytes, y.txt 9
        // and a.txt 5.
        MainActivity a = open(files(vol, "d/x.txt", "d/e/y.txt", "a.txt"));
        tap(a, "d", true);
        click(a, R.id.btn_properties);
        File d = new File(vol, "d");
        // 16 B is 7 + 9, and the folder count includes d itself and e.
        assertTrue(shown().containsAll(Arrays.asList("d", d.getPath(), "read, write, execute",
                DateFormat.getDateTimeInstance().format(new Date(d.lastModified())), "16 B", "2 Files, 2 Folders")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A short tap while the selection is active adds a.txt to it, so Properties now covers
        // both d and a.txt.
        tap(a, "a.txt", false);
        click(a, R.id.btn_properties);
        // With two items the dialog shows their shared parent folder; 21 B is d's 16 plus a.txt's
        // 5, and the 3 files are x, y and a.txt.
        assertTrue(shown().containsAll(Arrays.asList(vol.getPath(), "21 B", "3 Files, 2 Folders")));
    }

    /** The saved order is checked and applied; another choice is saved and re-sorts, folders first. */
    @Test
    public void sort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the first listing already reads order 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sorting", 5).commit();
        MainActivity a = open(files(vol, "z/", "a.txt", "bbb.txt"));
        // Order 5 is size descending: bbb.txt holds 7 bytes and a.txt 5, while the folder z stays
        // first.
        assertEquals(Arrays.asList("z", "bbb.txt", "a.txt"), names(a));

        Host.shown(a).onOptionsItemSelected(new RoboMenuItem(R.id.btn_sort));
        ListView orders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(6, orders.getCount());
        assertEquals(5, orders.getCheckedItemPosition());
        // Choosing row 0, name ascending, saves 0 and re-sorts the open tab.
        orders.performItemClick(null, 0, 0);
        Host.settle();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sorting", -1));
        assertEquals(Arrays.asList("z", "a.txt", "bbb.txt"), names(a));
    }

    /** A known extension starts its viewer through the FileProvider, an unknown one asks "open as", no viewer gives a toast. */
    @Test
    public void openFile() throws Exception {
        MainActivity a = open(files(vol, "p.png", "u.xyz", "m.mp3"));
        tap(a, "p.png", false);
        Intent image = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        // The file goes out as a content URI under the app's FileProvider authority, not as a file
        // path.
        assertEquals("fm.file.manager.provider", image.getData().getAuthority());
        assertEquals("p.png", image.getData().getLastPathSegment());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, image.getFlags());

        tap(a, "u.xyz", false);
        ListView openAs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Video", openAs.getItemAtPosition(3));
        openAs.performItemClick(null, 3, 3);
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals("u.xyz", video.getData().getLastPathSegment());

        // From here Robolectric starts an activity only when one resolves the intent, so the mp3
        // finds no player.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(a, "m.mp3", false);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.error_not_found_audio_player), ShadowToast.getTextOfLatestToast());
    }

    /** The texts of the latest dialog once its background count has finished. */
    private static List<String> shown() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Explorer.until polls up to 500 times, 10 ms apart, and runs the main looper each time.
        until(() -> dialog.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return Host.texts(dialog.getWindow().getDecorView());
    }
}

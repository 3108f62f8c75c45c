/*
 * Checks the explorer's grid and list switch and the settings round trip on the emulated host.
 * Each test mounts a temporary folder as the volume and opens it through the Home card in a new
 * explorer tab. It then drives the options menu and asserts on the list's layout manager, its rows
 * and the default shared preferences. The settings test runs MainActivity and SettingsActivity
 * through controllers by hand, so the main activity is stopped while settings shows and restarted
 * after the result is delivered.
 */
package fm.file.manager;

import android.app.Activity;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.explorer.ui.FileListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Grid / list and settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gridAndListSwitchLayoutAndAreSaved() throws Exception {
        File vol = tmp.newFolder("vol");
        // One file, so that row 0 exists for the row checks.
        new File(vol, "a.txt").createNewFile();
        MainActivity a = Host.start(vol);
        RecyclerView list = openVolume(a);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(a).clickMenuItem(R.id.list);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // Each read passes the opposite of the expected value as the default, so only a stored
        // preference can pass.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isViewAsList", false));
        // List rows carry a last_modified view and grid rows do not.
        assertNotNull(row(list, 0).findViewById(R.id.last_modified));
        shadowOf(a).clickMenuItem(R.id.grid);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("isViewAsList", true));
        assertNull(row(list, 0).findViewById(R.id.last_modified));
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        // The holder is made while the adapter is in grid mode. The test passes only if binding it
        // in list mode throws nothing.
        FileListAdapter.FileViewHolder gridRow = adapter.onCreateViewHolder(list, 0);
        adapter.setListMode(true); // a grid row bound in list mode has no date to show
        adapter.onBindViewHolder(gridRow, 0);
    }

    @Test
    public void settingsShowHiddenFilesThenExplorerShowsThemDimmed() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, ".hidden").createNewFile();
        new File(vol, "shown.txt").createNewFile();
        Host.mountVolume(vol);
        Host.grantAllFilesAccess();
        // The activity is built through its controller rather than Host.startLauncher, because the
        // test must pause, stop, restart and resume it later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        RecyclerView list = openVolume(a);
        // With the setting off, only shown.txt is listed.
        assertEquals(1, list.getAdapter().getItemCount());

        shadowOf(a).clickMenuItem(R.id.settings);
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), sent.intent.getComponent().getClassName());
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, sent.intent).setup().get();
        Host.idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        // The preference row shows its title and its current summary.
        assertEquals("[Show hidden files, Disabled]", Host.texts(screen.getListView()).toString());
        Host.tap(screen.getListView(), 0, false);
        assertEquals("Enabled", screen.findPreference("showHiddenFiles").getSummary());
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The result is delivered with the settings' intent before restarting. Refresh re-lists
        // the folder, and settle waits out the lists' 100 ms delay.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        main.restart().resume();
        shadowOf(a).clickMenuItem(R.id.item_refresh);
        Host.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(".hidden", Host.texts(row(list, 0)).get(0));
        // The hidden file is dimmed to half alpha, while the ordinary file stays at full alpha.
        assertEquals(0.5f, row(list, 0).getAlpha(), 0f);
        assertEquals(1f, row(list, 1).getAlpha(), 0f);
    }

    /** Taps the volume card: an explorer tab opens and lists the volume. */
    private static RecyclerView openVolume(MainActivity a) {
        Host.tap(a.findViewById(R.id.storage_list_recycler), 0, false);
        Host.settle();
        // Host.shown gives the new tab's fragment, and its fm_list view is the file list.
        return Host.shown(a).getView().findViewById(R.id.fm_list);
    }

    private static View row(RecyclerView list, int position) {
        // Laying the list out first makes the holder for that position exist.
        return Host.layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }
}

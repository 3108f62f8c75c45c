package app.filetask;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

import app.files.BaseFileFragment;
import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import static app.filetask.Explorer.*;
import static org.junit.Assert.*;

/** Copy / Cut, then Paste, and the rules of FileOperationTask it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PasteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity a;
    private File vol;

    /**
     * As at a process start: the broadcast manager holds no receiver of an earlier test's activity.
     * Each task gets its own thread, so one left waiting for an answer holds up no later test.
     */
    @Before
    public void freshBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        vol = tmp.newFolder("vol");
    }

    /** Cut a file and a folder in one tab, paste into a folder in another tab; the source tab refreshes. */
    @Test
    public void cutInOneTabPasteInAnother() throws Exception {
        a = open(files(vol, "a.txt", "d/x.txt", "dst/"));
        BaseFileFragment source = Host.shown(a);
        tap(a, "d", true);
        tap(a, "a.txt", false);
        click(a, R.id.btn_cut);
        a.tabLayout.getTabAt(0).select();
        openTab(a);
        assertNotSame(source, Host.shown(a));
        tap(a, "dst", true); // a delete cancelled in between leaves the clipboard as it was
        click(a, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(a, "dst", false);
        tap(a, "dst", false);
        paste();
        assertEquals(a.getString(R.string.items_moved), done());
        assertEquals("a.txt", read("dst/a.txt"));
        assertEquals("d/x.txt", read("dst/d/x.txt"));
        assertArrayEquals(new String[]{"dst"}, vol.list());
        assertEquals(1, ((RecyclerView) source.getView().findViewById(R.id.fm_list)).getAdapter().getItemCount());
    }

    /** An existing target asks: Yes replaces it, Skip keeps it; a cut source goes only when it was copied. */
    @Test
    public void overwriteAnswers() throws Exception {
        a = open(files(vol, "a.txt", "b.txt", "c.txt", "dst/a.txt", "dst/b.txt", "dst/c.txt"));
        tap(a, "a.txt", true);
        tap(a, "b.txt", false);
        click(a, R.id.btn_copy);
        tap(a, "dst", false);
        paste();
        answer("a.txt", DialogInterface.BUTTON_POSITIVE);
        answer("b.txt", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.items_copied), done());
        assertEquals("a.txt", read("dst/a.txt"));
        assertEquals("dst/b.txt", read("dst/b.txt"));

        a.onBackPressed();
        Host.settle();
        tap(a, "b.txt", true);
        tap(a, "c.txt", false);
        click(a, R.id.btn_cut);
        tap(a, "dst", false);
        paste();
        answer("b.txt", DialogInterface.BUTTON_NEGATIVE);
        answer("c.txt", DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.items_moved), done());
        assertEquals("b.txt", read("b.txt"));
        assertEquals("dst/b.txt", read("dst/b.txt"));
        assertEquals("c.txt", read("dst/c.txt"));
        assertFalse(new File(vol, "c.txt").exists());
    }

    /**
     * Yes to moving a folder onto an existing one must not lose its contents. Fails now: copyDirectory's
     * mkdirs() fails on the existing folder, so nothing is copied, yet the source folder is deleted.
     */
    @Test
    public void cutFolderOntoExistingFolderKeepsContents() throws Exception {
        a = open(files(vol, "d/x.txt", "dst/d/"));
        tap(a, "d", true);
        click(a, R.id.btn_cut);
        tap(a, "dst", false);
        paste();
        answer("d", DialogInterface.BUTTON_POSITIVE);
        done();
        assertTrue("x.txt lost", new File(vol, "d/x.txt").exists() || new File(vol, "dst/d/x.txt").exists());
        assertEquals("d/x.txt", read("dst/d/x.txt"));
    }

    /** A folder whose copy fails partway (here a link whose target is gone) stays in place after a cut. */
    @Test
    public void cutFolderWhoseCopyFailsKeepsSource() throws Exception {
        Files.createSymbolicLink(new File(files(vol, "d/x.txt", "dst/"), "d/link").toPath(), Paths.get("/nowhere"));
        a = open(vol);
        tap(a, "d", true);
        click(a, R.id.btn_cut);
        tap(a, "dst", false);
        paste();
        done();
        assertEquals("d/x.txt", read("d/x.txt"));
    }

    /** A file pasted onto itself and a folder into itself are skipped; a folder into a sibling whose name it prefixes is not. */
    @Test
    public void ontoOrIntoItselfIsSkipped() throws Exception {
        a = open(files(vol, "a.txt", "d/x.txt", "dd/"));
        tap(a, "a.txt", true);
        click(a, R.id.btn_copy);
        paste();
        assertEquals(a.getString(R.string.items_copied), done());
        assertEquals("a.txt", read("a.txt"));

        tap(a, "d", true);
        click(a, R.id.btn_cut);
        tap(a, "d", false);
        paste();
        assertEquals(a.getString(R.string.items_moved), done());
        assertArrayEquals(new String[]{"x.txt"}, new File(vol, "d").list());

        a.onBackPressed();
        Host.settle();
        tap(a, "d", true);
        click(a, R.id.btn_copy);
        tap(a, "dd", false);
        paste();
        done();
        assertEquals("d/x.txt", read("dd/d/x.txt"));
    }

    /** A rotation keeps the activity, its tabs and paste bar (Home: 2 columns in landscape); a paste still copies. */
    @Test
    public void rotationKeepsTabsAndPasteBar() throws Exception {
        Host.mountVolume(files(vol, "a.txt", "dst/"));
        Host.grantAllFilesAccess();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        openTab(a);
        BaseFileFragment tab = Host.shown(a);
        tap(a, "a.txt", true);
        click(a, R.id.btn_copy);
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        Host.settle();
        assertSame(a, c.get());
        assertEquals(Arrays.asList("Home", "Local"), Host.texts(a.tabLayout));
        assertSame(tab, Host.shown(a));
        assertEquals(View.VISIBLE, a.pasteButtons.getVisibility());
        RecyclerView home = a.findViewById(R.id.storage_list_recycler);
        assertEquals(2, ((GridLayoutManager) home.getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(1, ((GridLayoutManager) home.getLayoutManager()).getSpanCount());
        tap(a, "dst", false);
        paste();
        assertEquals(a.getString(R.string.items_copied), done());
        assertEquals("a.txt", read("dst/a.txt"));
    }

    /** A folder that can't be written is refused: /proc/sys refuses writes even to root. */
    @Test
    public void unwritableFolderIsRefused() throws Exception {
        Files.createSymbolicLink(new File(vol, "sys").toPath(), Paths.get("/proc/sys"));
        a = open(files(vol, "a.txt"));
        tap(a, "a.txt", true);
        click(a, R.id.btn_copy);
        tap(a, "sys", false);
        paste();
        assertEquals(a.getString(R.string.error_not_writable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.pasteButtons.getVisibility());
    }

    private void paste() {
        ShadowToast.reset();
        a.findViewById(R.id.btn_paste).performClick();
        Host.settle();
    }

    /** Waits for the override question about name and answers it. */
    private void answer(String name, int button) throws InterruptedException {
        String question = a.getString(R.string.override_confirm_message, name);
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(question);
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** Waits for the task's closing toast and returns it. */
    private String done() throws InterruptedException {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        Host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(vol, path).toPath()));
    }
}

/*
 * Drives the explorer tab of the started app through Host as a user would: opening the volume
 * card, tapping rows and breadcrumbs, pressing back, and running the new-folder, rename, delete,
 * share and select-all actions. Each test builds its own folder tree under a temporary folder,
 * then checks the listed names, icons, breadcrumbs, files on disk, toasts, dialogs and selection
 * state. The helpers share a and the shown fragment's list, so open must run before any of them.
 */
package app.category;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.Host;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse, new folder, rename, delete and selection mode, driven through the
 * explorer tab as the user drives it, then the selection and dialog rules they rest on.
 * Browse's "access denied" is not tested: the code asks File.canRead(), which is always true for root.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open; every helper reaches the shown fragment through it.
     */
    MainActivity a;

    /** Starts the app on vol, taps the volume card and lets the explorer list load. */
    View open(File vol) throws Exception {
        a = Host.start(vol);
        // A plain tap on the first storage card, which opens the explorer on vol, as the later
        // path checks show.
        Host.tap(a.findViewById(R.id.storage_list_recycler), 0, false);
        Host.settle();
        return Host.shown(a).getView();
    }

    RecyclerView list() {
        return Host.shown(a).getView().findViewById(R.id.fm_list);
    }

    /** The rows' names, laid out as on screen. */
    List<String> names() {
        // Laying out first gives every position a view holder; without it, row(i) would get null
        // for positions not yet bound.
        RecyclerView list = Host.layOut(list());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    View row(int i) {
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    int icon(int i) {
        // Robolectric records which resource id built the drawable, so the icon is compared by
        // resource rather than by pixels.
        return shadowOf(((ImageView) row(i).findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browse() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "c").mkdir();
        new File(vol, "d/x").mkdirs();
        new File(vol, "a.txt").createNewFile();
        new File(vol, "b.zip").createNewFile();
        View v = open(vol);
        // Folders come first, then files, each in name order; d holds x but is listed only by its
        // own name.
        assertEquals(Arrays.asList("c", "d", "a.txt", "b.zip"), names());
        assertEquals(R.drawable.ic_type_folder, icon(0));
        assertEquals(R.drawable.ic_type_txt, icon(2));
        assertEquals(R.drawable.ic_type_zip, icon(3));
        LinearLayout crumbs = v.findViewById(R.id.breadcrumbs);
        // An absolute path splits with an empty first segment, so the crumb count matches
        // including the first crumb, and the loop checks crumbs from 1: each shows its segment and
        // carries as its tag the path up to it.
        String[] seg = vol.getPath().split("/");
        assertEquals(seg.length, crumbs.getChildCount());
        for (int i = 1; i < seg.length; i++) {
            assertEquals(seg[i], ((TextView) crumbs.getChildAt(i)).getText().toString());
            assertEquals(String.join("/", Arrays.copyOf(seg, i + 1)), crumbs.getChildAt(i).getTag());
        }

        Host.tap(list(), 0, false);
        Host.settle();
        assertEquals(vol + "/c", Host.shown(a).getCurrentPath());
        assertEquals(View.VISIBLE, v.findViewById(R.id.empty_folder).getVisibility());
        assertEquals(0, list().getAdapter().getItemCount());
        // The last crumb is c, so the one before it is vol.
        crumbs.getChildAt(crumbs.getChildCount() - 2).performClick();
        Host.settle();
        assertEquals(vol.getPath(), Host.shown(a).getCurrentPath());
        assertEquals(View.GONE, v.findViewById(R.id.empty_folder).getVisibility());
        // Position 1 is folder d, whose only entry is x.
        Host.tap(list(), 1, false);
        Host.settle();
        assertEquals(Arrays.asList("x"), names());
        a.onBackPressed();
        Host.settle();
        assertEquals(vol.getPath(), Host.shown(a).getCurrentPath());
        // At the volume's own folder, back no longer goes up a level but returns to the home page
        // 0.
        a.onBackPressed();
        Host.idle();
        assertEquals(0, a.viewPager.getCurrentItem());
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types name into the dialog's field and presses OK. */
    void ok(int field, String name) {
        ((EditText) dialog().findViewById(field)).setText(name);
        // The dialog stays up after a rejected name, so ok can be called again on the same latest
        // dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void newFolder() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "x").mkdir();
        open(vol);
        Host.shown(a).onOptionsItemSelected(new RoboMenuItem(R.id.btn_add_dir));
        ok(R.id.folder_name, "x");
        assertEquals(a.getString(R.string.error_duplicated_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        ok(R.id.folder_name, "new");
        assertTrue(new File(vol, "new").isDirectory());
        // "new" sorts before "x", and the dialog closes only on this success.
        assertEquals(Arrays.asList("new", "x"), names());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rename() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "a.txt").createNewFile();
        new File(vol, "b.txt").createNewFile();
        View v = open(vol);
        // Rows are a.txt and b.txt; the selecting tap on row 0 picks a.txt for rename.
        Host.tap(list(), 0, true);
        v.findViewById(R.id.btn_rename).performClick();
        ok(R.id.new_name, "b.txt");
        assertEquals(a.getString(R.string.error_duplicated_name), ShadowToast.getTextOfLatestToast());
        ok(R.id.new_name, "c.txt");
        assertFalse(new File(vol, "a.txt").exists());
        assertTrue(new File(vol, "c.txt").exists());
        assertEquals(Arrays.asList("b.txt", "c.txt"), names());
        // The scanner is told of both the old and the new path, so the index can drop a.txt and
        // pick up c.txt.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
                Arrays.asList(vol + "/a.txt", vol + "/c.txt")));
    }

    /** Runs the looper until the background file task has reported. */
    static void awaitToast() throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about 10 seconds, until the first toast;
        // Robolectric starts the count at zero for each test.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
            Host.idle();
            Thread.sleep(10);
        }
        Host.settle();
    }

    @Test
    public void delete() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "d/s").mkdirs();
        new File(vol, "d/s/g").createNewFile();
        new File(vol, "a.txt").createNewFile();
        new File(vol, "gone.txt").createNewFile();
        new File(vol, "keep.txt").createNewFile();
        View v = open(vol);
        Host.tap(list(), 0, true);
        // Rows are d, a.txt, gone.txt, keep.txt: these taps pick d, then gone.txt, then a.txt,
        // three items in all.
        Host.tap(list(), 2, false);
        Host.tap(list(), 1, false);
        v.findViewById(R.id.btn_delete).performClick();
        new File(vol, "gone.txt").delete(); // vanishes before the user confirms
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast();
        // Two of the three were deleted, because gone.txt was already missing when the task ran.
        assertEquals(a.getString(R.string.items_deleted, 2, 3), ShadowToast.getTextOfLatestToast());
        // d was removed together with its subfolder s and the file g inside it.
        assertFalse(new File(vol, "d").exists());
        assertEquals(Arrays.asList("keep.txt"), names());
    }

    /** The shown action mode's button for the menu item id. */
    ActionMenuItemView action(int id) {
        ActionMenuItemView found = find(a.getWindow().getDecorView(), id);
        if (found == null) throw new AssertionError("no action " + id);
        return found;
    }

    void press(int id) {
        action(id).performClick();
        Host.idle();
    }

    static ActionMenuItemView find(View view, int id) {
        // isShown skips action buttons of menus that are not on screen, so a hidden bar is never
        // matched.
        if (view instanceof ActionMenuItemView && view.isShown()
                && ((ActionMenuItemView) view).getItemData().getItemId() == id) return (ActionMenuItemView) view;
        // Depth-first over the view tree; the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuItemView found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    boolean shows(String text) {
        return Host.texts(a.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void selectionMode() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "c").mkdir();
        new File(vol, "a.txt").createNewFile();
        new File(vol, "b.txt").createNewFile();
        View v = open(vol);
        View bar = v.findViewById(R.id.bottom_buttons), rename = v.findViewById(R.id.btn_rename);
        // Rows are c, a.txt, b.txt; selecting a.txt starts the mode.
        Host.tap(list(), 1, true);
        assertTrue(shows("1 selected"));
        assertTrue(row(1).isActivated());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(rename.isEnabled());
        Host.tap(list(), 2, false);
        assertTrue(shows("2 selected"));
        assertFalse(rename.isEnabled());
        rename.performClick();
        // No dialog has been shown in this test, so null proves the click on the disabled rename
        // opened nothing.
        assertNull(ShadowDialog.getLatestDialog());

        press(R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The shared items go out as content URIs under the app's own provider authority, not as
        // file paths.
        assertEquals("fm.file.manager.provider", uris.get(0).getAuthority());

        press(R.id.action_select_all);
        assertTrue(shows("3 selected"));
        assertTrue(row(0).isActivated());
        // A second select-all with everything selected clears the selection and ends the mode.
        press(R.id.action_select_all);
        assertFalse(row(1).isActivated());
        assertEquals(View.GONE, bar.getVisibility());

        Host.tap(list(), 0, true);
        // Share is turned off when the selection holds a folder.
        assertFalse(action(R.id.share).isEnabled());
    }

    /** Fault: select-all leaves share and rename as the last tap set them, here with a folder among 2 items. */
    @Test
    public void selectAllWithFolderDisablesShareAndRename() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "c").mkdir();
        new File(vol, "a.txt").createNewFile();
        View v = open(vol);
        // Rows are c and a.txt; the selection starts on the file, then select-all adds the folder.
        Host.tap(list(), 1, true);
        press(R.id.action_select_all);
        assertTrue(shows("2 selected"));
        assertFalse("share enabled with a folder selected", action(R.id.share).isEnabled());
        assertFalse("rename enabled with 2 selected", v.findViewById(R.id.btn_rename).isEnabled());
    }

    /** Untapping the last item ends the mode; a reload ends it too, leaving no stale positions. */
    @Test
    public void selectionEnds() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "a.txt").createNewFile();
        new File(vol, "b.txt").createNewFile();
        View v = open(vol);
        View bar = v.findViewById(R.id.bottom_buttons);
        Host.tap(list(), 0, true);
        // Tapping the only selected row again clears it and ends the mode.
        Host.tap(list(), 0, false);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(row(0).isActivated());
        Host.tap(list(), 0, true);
        Host.shown(a).onOptionsItemSelected(new RoboMenuItem(R.id.item_refresh));
        Host.settle();
        assertEquals(View.GONE, bar.getVisibility());
        // After the refresh a new selection counts one item, so the position selected before the
        // reload was dropped.
        Host.tap(list(), 1, true);
        assertTrue(shows("1 selected"));
    }

    @Test
    public void failedRenameKeepsDialogOpen() throws Exception {
        File vol = tmp.newFolder("vol");
        new File(vol, "a.txt").createNewFile();
        View v = open(vol);
        Host.tap(list(), 0, true);
        v.findViewById(R.id.btn_rename).performClick();
        // The slash makes the new name point into a folder "no" that does not exist, so the rename
        // fails.
        ok(R.id.new_name, "no/b.txt");
        assertEquals(a.getString(R.string.error_global), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertTrue(new File(vol, "a.txt").exists());
    }
}

/*
 * Checks the main screen on the emulated host. Each test mounts a temporary folder as the storage
 * volume through Host, starts the launcher activity, then drives it with clicks, touch events and
 * delivered activity results, and asserts on the tab strip, the pager and the Home storage cards.
 * Tests that need refused access or custom disk figures call Host's steps one at a time instead of
 * Host.start, so that these overrides are in place before the activity starts. The volume must
 * always be mounted before startLauncher runs.
 */
package fm.file.manager;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import app.category.HomeFragment;
import app.files.BaseFileFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, home and tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so every test's volume
     * starts empty.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsMainScreenWithHomeTab() throws Exception {
        MainActivity a = Host.start(tmp.newFolder("vol"));
        assertTrue(a.getApplication() instanceof MainApplication);
        for (int id : new int[] {R.id.toolbar, R.id.tab_layout, R.id.view_pager, R.id.ad_view})
            assertTrue(a.findViewById(id).isShown());
        assertEquals(View.GONE, a.findViewById(R.id.paste_buttons).getVisibility());
        assertEquals(1, a.tabLayout.getTabCount());
        assertEquals("Home", title(a, 0));
        // Host.shown maps the pager's current item through the adapter's fragment id, so this
        // checks the fragment actually behind the page, not only the tab title.
        assertTrue(Host.shown(a) instanceof HomeFragment);
    }

    @Test
    public void withoutAccessPromptOpensSystemScreenAndHomeFollowsTheGrant() throws Exception {
        // With the app op errored, the launcher shows the access prompt and builds no tabs until
        // access is granted.
        MainActivity a = startWithoutAccess();
        AlertDialog prompt = prompt("File Manager");
        assertEquals(0, a.tabLayout.getTabCount());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        // The OK button must start the system's all-files-access screen for this package, for a
        // result under request code 102.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, sent.intent.getAction());
        assertEquals("package:" + a.getPackageName(), sent.intent.getDataString());
        assertEquals(102, sent.requestCode);
        // The grant must be in place before the result is delivered, as the user's grant would be
        // on return from the system screen.
        Host.grantAllFilesAccess();
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals("Home", title(a, 0));
        assertTrue(Host.texts(a.findViewById(R.id.storage_list_recycler)).contains("Internal storage"));
    }

    @Test
    public void accessStillRefusedAsksAgainAndCancelCloses() throws Exception {
        MainActivity a = startWithoutAccess();
        prompt("File Manager").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // No grant this time, so a canceled result leaves access refused and the prompt comes
        // back.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(0, a.tabLayout.getTabCount());
        prompt("File Manager").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void homeCardShowsVolumeUsageAndPullToRefreshRereadsVolumes() throws Exception {
        File dir = tmp.newFolder("vol");
        Host.mountVolume(dir);
        // ShadowStatFs has 4 KB blocks. Used space is 400 KB total minus 100 KB free, which is 300
        // KB, and 300 / 400 gives 75%. These are the three card texts asserted next.
        ShadowStatFs.registerStats(dir, 100, 25, 25); // 4 KB blocks: 400 KB, 100 KB free
        Host.grantAllFilesAccess();
        MainActivity a = (MainActivity) Host.startLauncher();
        RecyclerView cards = a.findViewById(R.id.storage_list_recycler);
        assertEquals(Arrays.asList("Internal storage", "300.00 KB used of 400.00 KB", "75%"), Host.texts(cards));

        // The stick gets the same figures. It is only added to the StorageManager shadow after
        // start, so just the refresh can pick it up.
        File usb = tmp.newFolder("usb");
        ShadowStatFs.registerStats(usb, 100, 25, 25);
        // An unmounted volume (no directory) listed before the stick hides nothing after it.
        shadowOf(a.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("sd1",
                tmp.newFolder("sd"), "Card", UserHandle.of(0), "unmounted").setIsRemovable(true).build());
        shadowOf(a.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb1", usb,
                "Stick", UserHandle.of(0), "mounted").setIsRemovable(true).build());
        ViewGroup pull = a.findViewById(R.id.swipe_refresh);
        // A downward drag: down at y 10, moves in 20 px steps to y 410, then up. This is a 400 px
        // pull, and every event shares time t.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 410; y += 20)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 410, 0));
        // The spinner's animation ends on a drawn frame, which needs native graphics (none for Linux Arm):
        // end it as that frame does.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < pull.getChildCount(); i++) end.invoke(pull.getChildAt(i));
        // Idling lets the refresh's reread of the volumes run on the main looper.
        Host.idle();
        // There are two cards, for internal storage and the stick, because the unmounted card is
        // left out. MainActivity's volumes list holds the same two.
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals(2, a.volumes.size());
    }

    @Test
    public void tabsAndPagesSwitchTogetherAndCloseButtonClosesTab() throws Exception {
        MainActivity a = Host.start(tmp.newFolder("vol"));
        // Tapping card 0 opens a "Local" explorer tab at position 1 and moves the pager to it.
        Host.tap(a.findViewById(R.id.storage_list_recycler), 0, false);
        assertEquals(2, a.tabLayout.getTabCount());
        assertEquals("Local", title(a, 1));
        assertEquals(1, a.viewPager.getCurrentItem());
        View paste = a.findViewById(R.id.btn_paste);
        // Paste is enabled at full alpha on an explorer page, and disabled at half alpha on Home.
        assertTrue(paste.isEnabled() && paste.getAlpha() == 1f);
        a.tabLayout.getTabAt(0).select();
        assertEquals(0, a.viewPager.getCurrentItem());
        assertTrue(!paste.isEnabled() && paste.getAlpha() == .5f);
        // This is the reverse direction: a pager change must select the matching tab.
        a.viewPager.setCurrentItem(1);
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        // The close button sits in the tab's custom view. After idling, the tab strip, the adapter
        // and the pager's children must all drop back to Home alone.
        a.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.btn_close).performClick();
        Host.idle();
        assertEquals(1, a.tabLayout.getTabCount());
        assertEquals(1, a.pagerAdapter.getCount());
        assertEquals(1, a.viewPager.getChildCount());
        assertTrue(Host.shown(a) instanceof HomeFragment);
    }

    @Test
    public void closingTabShowsNeighbourInStripAndPager() throws Exception {
        MainActivity a = Host.start(tmp.newFolder("vol"));
        // Index 0 is unused, so tabs[i] matches tab and page position i. Each tap on card 0 adds
        // and shows a new explorer tab at positions 1 to 3.
        BaseFileFragment[] tabs = new BaseFileFragment[4];
        for (int i = 1; i <= 3; i++) {
            Host.tap(a.findViewById(R.id.storage_list_recycler), 0, false);
            tabs[i] = Host.shown(a);
        }
        close(a, 3); // page 3 goes: page 2 shows
        assertSame(tabs[2], Host.shown(a));
        assertEquals(2, a.tabLayout.getSelectedTabPosition());
        close(a, 1); // page 1 goes: the next tab moves into page 1 and shows
        assertSame(tabs[2], Host.shown(a));
        assertEquals(1, a.tabLayout.getSelectedTabPosition());
        // After both closes only Home and tabs[2] remain as pager children. The fragment from the
        // closed page 1 has lost its view.
        assertEquals(2, a.viewPager.getChildCount());
        assertNull(tabs[1].getView());
    }

    @Test
    public void backOnHomeExitsOnlyWhenPressedTwiceWithinASecond() throws Exception {
        MainActivity a = Host.start(tmp.newFolder("vol"));
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1100); // the app reads the wall clock
        // More than a second after the first press, this one counts as a new first press, so the
        // activity stays. The next press comes at once and finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** The user hasn't allowed all-files access (the host's app op otherwise reads as allowed). */
    private MainActivity startWithoutAccess() throws Exception {
        Host.mountVolume(tmp.newFolder("vol"));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Access is never granted here, so the launcher finds it refused.
        return (MainActivity) Host.startLauncher();
    }

    private static void close(MainActivity a, int position) {
        // Selecting first makes the closed tab the shown one, which is the case the neighbour
        // checks rely on.
        a.tabLayout.getTabAt(position).select();
        a.tabLayout.getTabAt(position).getCustomView().findViewById(R.id.btn_close).performClick();
        Host.idle();
    }

    private static String title(MainActivity a, int position) {
        return ((TextView) a.tabLayout.getTabAt(position).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    private static AlertDialog prompt(String title) {
        // The latest dialog must still be showing and carry the given title and the access
        // message, so a dismissed or different dialog fails here.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(title, ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("This app needs access to all files to manage your storage. Tap OK and allow access on the next screen.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        return prompt;
    }
}

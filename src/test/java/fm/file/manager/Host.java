package fm.file.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.files.BaseFileFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the start and the tests alike: a device whose one storage volume is a
 * folder, all-files access granted as the user grants it on the system screen, and the launcher
 * activity started from the manifest.
 */
public final class Host {

    /** Mounts dir as the device's primary storage volume and reports its real disk figures. */
    public static void mountVolume(File dir) {
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.addExternalDir(dir.getAbsolutePath());
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / block), (int) (dir.getFreeSpace() / block),
                (int) (dir.getUsableSpace() / block));
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("primary", dir, "Internal storage",
                UserHandle.of(0), "mounted").setIsPrimary(true).setIsRemovable(false).setIsEmulated(true).build());
    }

    /** Grants all-files access, as the user does on the system screen. */
    public static void grantAllFilesAccess() {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.permissionToOp(Manifest.permission.MANAGE_EXTERNAL_STORAGE),
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Starts the manifest's launcher activity and lets the main looper run. */
    public static Activity startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    /** The whole start: mount dir, grant access, start the launcher (MainActivity). */
    public static MainActivity start(File dir) throws ClassNotFoundException {
        mountVolume(dir);
        grantAllFilesAccess();
        return (MainActivity) startLauncher();
    }

    /** The fragment of the tab shown now. */
    public static BaseFileFragment shown(MainActivity activity) {
        return activity.pagerAdapter.getItem(activity.pagerAdapter.getFragmentId(activity.viewPager.getCurrentItem()));
    }

    /** Taps (or long-presses) the row at position of a fragment's list, then lets the looper run. */
    public static void tap(RecyclerView list, int position, boolean longPress) {
        View row = layOut(list).findViewHolderForAdapterPosition(position).itemView;
        if (longPress) row.performLongClick();
        else row.performClick();
        idle();
    }

    /** Lays the list out on a 1080 x 1920 screen, so that its rows exist. */
    public static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Runs the main looper through the lists' 100 ms refresh delay. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

/*
 * Builds the home tab. It shows a grid of mounted storage volumes and shortcut buttons for media
 * categories and PC file transfer, and each of these opens or focuses a tab in the hosting
 * MainActivity's pager. Volume data lives in activity.volumes, a list shared with
 * StorageListAdapter; loadStorageVolumes clears and refills it through reflective StorageManager
 * calls, sorts it and notifies the adapter. Actions that touch storage check
 * WRITE_EXTERNAL_STORAGE only on API 23 to 29. When that permission is missing they request it
 * with code 1 (volume), 2 (category) or 3 (file server), and onPermissionResult replays the
 * matching open for that code.
 */
package app.category;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import app.model.StorageVolume;
import app.explorer.ui.StorageListAdapter;
import app.files.BaseFileFragment;
import app.files.BrowseKind;
import app.files.FileCategory;
import app.files.FileHelper;
import app.files.ItemSpacingDecoration;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

public class HomeFragment extends BaseFileFragment {

    /**
     * Taken in onCreate and used for permission checks, layout setup, item spacing and button
     * drawables.
     */
    private Context context;
    /**
     * The activity's coordinator layout, looked up once in onCreate; it anchors the
     * permission-rationale Snackbar.
     */
    private View coordinatorLayout;
    private MainActivity activity;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private StorageListAdapter adapter;

    /**
     * Category picked by the last shortcut button, kept so openCategoryTab can still run later
     * when onPermissionResult replays code 2.
     */
    private FileCategory category;
    /**
     * Adapter position of the last tapped volume, read by openVolumeTab as an index into
     * activity.volumes, so the list must still hold that position when a delayed permission replay
     * happens.
     */
    private int selectedVolumeIndex = 0;
    /**
     * Pager id assigned through setTabId and handed back unchanged by getTabId; this fragment
     * never sets it itself.
     */
    private int tabId;

    /**
     * The home tab shows no directory, so pasting is refused and the current path is the empty
     * string.
     */
    @Override
    public boolean canPaste() {
        return false;
    }

    @Override
    public String getCurrentPath() {
        return "";
    }

    /**
     * Returning null keeps openCategoryTab's scan from ever matching the home tab when it looks
     * for an existing category tab.
     */
    @Override
    public FileCategory getCategory() {
        return null;
    }

    @Override
    public BrowseKind getBrowseKind() {
        // HOME identifies this tab; openFileServerTab compares browse kinds the same way to find a
        // file server tab.
        return BrowseKind.HOME;
    }

    /**
     * Refresh, back navigation, sorting and selection mode have no meaning for this tab, so these
     * callbacks do nothing; pull-to-refresh goes through loadStorageVolumes instead.
     */
    @Override
    public void refreshList() {

    }

    @Override
    public int getTabId() {
        return tabId;
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public void goBack() {

    }

    @Override
    public void applySortOrder() {

    }

    @Override
    public void exitSelectionMode() {

    }

    @Override
    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    /**
     * Maps the codes given to requestStoragePermission back to actions: 1 opens the tapped volume,
     * 2 the stored category, 3 the file server, and any other code is ignored. The open runs
     * without rechecking the grant.
     */
    public void onPermissionResult(int code) {
        if (code == 1) {
            openVolumeTab();
        }
        else if (code == 2) {
            openCategoryTab();
        }
        else if (code == 3) {
            openFileServerTab();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host to be MainActivity, whose volumes, pagerAdapter and viewPager
        // this fragment reads directly.
        activity = (MainActivity) getActivity();
        context = getContext();
        coordinatorLayout = activity.findViewById(R.id.coordinator_layout);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // setOptionalIconsVisible is a restricted AppCompat method, hence the lint suppression; it
        // makes item icons appear in the overflow menu, and menus that are not a MenuBuilder are
        // left alone.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        int orientation = configuration.orientation;
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (manager != null) {
            // As at creation, large or extra-large screens keep two columns in portrait too.
            int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                manager.setSpanCount(2);
            else
                manager.setSpanCount(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.settings) {
            activity.openSettings();
        }
        else if (id == R.id.exit) {
            activity.finish();
        }
        // Settings and exit are acted on here, but super is still called, so the returned value is
        // whatever the base class decides.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // The reload runs synchronously on the main thread, so the spinner is cleared right after
        // the list has been rebuilt.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStorageVolumes();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        recyclerView = view.findViewById(R.id.storage_list_recycler);
        // The cast below requires setupLayout with "grid" to install a GridLayoutManager; only a
        // null manager is tolerated.
        FileHelper.setupLayout(context, recyclerView, "grid");
        recyclerView.addItemDecoration(new ItemSpacingDecoration(context));

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        if(layoutManager != null) {
            int screenSize = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            // Two columns on large or extra-large screens or in landscape, one otherwise;
            // onConfigurationChanged applies the same rule after a rotation.
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                layoutManager.setSpanCount(2);
            else
                layoutManager.setSpanCount(1);
        }

        // The adapter holds activity.volumes itself, so loadStorageVolumes can refill that list in
        // place and only notify; the adapter must exist before the loadStorageVolumes call below,
        // which calls notifyDataSetChanged on it.
        adapter = new StorageListAdapter(context, activity.volumes);
        adapter.setOnItemClickListener(new StorageListAdapter.StorageItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is saved first so openVolumeTab, whether called now or after a
                // permission grant with code 1, opens this volume.
                selectedVolumeIndex = position;
                // Below API 23 storage permission is granted at install, and from API 30 this
                // check is skipped, so only API 23 to 29 can end up asking at run time.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    openVolumeTab();
                else
                    requestStoragePermission(1);
            }
        });
        recyclerView.setAdapter(adapter);

        loadStorageVolumes();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // Category buttons go through openCategory, which does its own permission check;
                // the PC transfer button checks inline and requests with code 3.
                if (id == R.id.home_btn_music) {
                    openCategory(FileCategory.MUSIC);
                }
                else if (id == R.id.home_btn_video) {
                    openCategory(FileCategory.VIDEO);
                }
                else if (id == R.id.home_btn_image) {
                    openCategory(FileCategory.IMAGE);
                }
                else if (id == R.id.home_btn_document) {
                    openCategory(FileCategory.DOCUMENT);
                }
                else if (id == R.id.home_btn_pc_file_transfer) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        openFileServerTab();
                    else
                        requestStoragePermission(3);
                }
            }
        };

        // Each row pairs a button id with its icon drawable, followed by a color value.
        int[][] ids = new int[][] {
                {R.id.home_btn_music, R.drawable.ic_type_music, Color.parseColor("#AB47BC")},
                {R.id.home_btn_video, R.drawable.ic_type_video, Color.parseColor("#EF5350")},
                {R.id.home_btn_image, R.drawable.ic_type_image, Color.parseColor("#5C6BC0")},
                {R.id.home_btn_document, R.drawable.ic_type_word, Color.parseColor("#A5A5A5")},
                {R.id.home_btn_pc_file_transfer, R.drawable.ic_pc_file_transfer, Color.parseColor("#26A69A")}
        };

        // Every button shares the one click listener above, which tells them apart by view id, and
        // gets its icon as the top compound drawable at intrinsic size.
        for (int[] data : ids) {
            Button button = view.findViewById(data[0]);
            button.setOnClickListener(onClickListener);
            button.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(
                    context, data[1]), null, null);
        }
        return view;
    }

    // Hidden storage APIs are reached through reflection
    private void loadStorageVolumes() {
        // Clearing first means a failed reflective lookup leaves an empty list rather than stale
        // entries, and the adapter is still notified at the end.
        activity.volumes.clear();

        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageClass = storageManager.getClass();

        // Each Method handle found here is null-checked before it is invoked, so a missing method
        // only drops the piece of information it would have supplied.
        Method storageGetVolumeListMethod = FileHelper.findMethod(storageClass, "getVolumeList");
        Method storageFindVolumeByIdMethod = FileHelper.findMethod(storageClass, "findVolumeById", String.class);

        Class<?> volumeClass = FileHelper.findClass("android.os.storage.StorageVolume");
        Method volumeGetIdMethod = FileHelper.findMethod(volumeClass, "getId");
        Method volumeGetPathMethod;
        // From API 30 the volume location comes from getDirectory as a File; earlier releases use
        // getPath, which returns a String, and the loop below branches the same way when reading
        // the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volumeGetPathMethod = FileHelper.findMethod(volumeClass, "getDirectory");
        }
        else {
            volumeGetPathMethod = FileHelper.findMethod(volumeClass, "getPath");
        }
        Method volumeIsPrimaryMethod = FileHelper.findMethod(volumeClass, "isPrimary");
        Method volumeIsRemovableMethod = FileHelper.findMethod(volumeClass, "isRemovable");
        Method volumeGetUserLabelMethod = FileHelper.findMethod(volumeClass, "getUserLabel");
        Method volumeGetStateMethod = FileHelper.findMethod(volumeClass, "getState");

        Class<?> volumeInfoClass = FileHelper.findClass("android.os.storage.VolumeInfo");
        Method volumeInfoGetDiskMethod = FileHelper.findMethod(volumeInfoClass, "getDisk");

        Class<?> diskInfoClass = FileHelper.findClass("android.os.storage.DiskInfo");
        Method diskInfoIsSdMethod = FileHelper.findMethod(diskInfoClass, "isSd");
        Method diskInfoIsUsbMethod = FileHelper.findMethod(diskInfoClass, "isUsb");

        if (storageGetVolumeListMethod != null) {
            Object result = FileHelper.invokeMethod(storageGetVolumeListMethod, storageManager);
            if (result != null) {
                // getVolumeList returns an array whose element type is only known reflectively, so
                // it is walked with java.lang.reflect.Array.
                int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object volume = Array.get(result, i);
                    // Values start as null so a missing getter leaves them unset; a null path
                    // later excludes the volume.
                    String volumeId = null, volumePath = null, userLabel = null, state = null;
                    boolean isPrimary, isRemovable;
                    if (volumeGetIdMethod != null)
                        volumeId = (String) FileHelper.invokeMethod(volumeGetIdMethod, volume);
                    if (volumeGetStateMethod != null)
                        state = (String) FileHelper.invokeMethod(volumeGetStateMethod, volume);
                    if (volumeGetPathMethod != null) {
                        // Same API split as the lookup above: a File result becomes its absolute
                        // path, while a null File leaves the path null and the volume is dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            File file = (File) FileHelper.invokeMethod(volumeGetPathMethod, volume);
                            if (file != null)
                                volumePath = file.getAbsolutePath();
                        }
                        else {
                            volumePath = (String) FileHelper.invokeMethod(volumeGetPathMethod, volume);
                        }
                    }
                    if (volumeGetUserLabelMethod != null)
                        userLabel = (String) FileHelper.invokeMethod(volumeGetUserLabelMethod, volume);
                    // When isPrimary or isRemovable cannot be called, position decides: index 0
                    // counts as primary and not removable, every later index as removable and not
                    // primary.
                    if (volumeIsPrimaryMethod != null)
                        isPrimary = (boolean) FileHelper.invokeMethod(volumeIsPrimaryMethod, volume);
                    else
                        isPrimary = i == 0;
                    if (volumeIsRemovableMethod != null)
                        isRemovable = (boolean) FileHelper.invokeMethod(volumeIsRemovableMethod, volume);
                    else
                        isRemovable = i != 0;
                    // A volume is kept only when its state is unknown, mounted or mounted
                    // read-only and its path names an existing directory; a card reporting an
                    // unmounted state, for example, is skipped.
                    if (state == null || state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                        if (volumePath != null && new File(volumePath).isDirectory()) {
                            StorageVolume volume1 = new StorageVolume();
                            volume1.setLabel(userLabel);
                            volume1.setPath(volumePath);
                            volume1.setPrimary(isPrimary);
                            volume1.setRemovable(isRemovable);

                            FileHelper.updateSpace(volume1);
                            // Only secondary volumes are classified as SD card or USB here; the
                            // primary volume is never given either flag.
                            if (!isPrimary) {
                                // Disk lookup needs the volume id and both reflective methods; if
                                // the id resolves to no VolumeInfo or that has no disk, neither
                                // flag is set and the path fallback is not used.
                                if (storageFindVolumeByIdMethod != null && volumeInfoGetDiskMethod != null && volumeId != null) {
                                    Object volumeInfo = FileHelper.invokeMethod(storageFindVolumeByIdMethod, storageManager, volumeId);
                                    if (volumeInfo != null) {
                                        Object diskInfo = FileHelper.invokeMethod(volumeInfoGetDiskMethod, volumeInfo);
                                        if (diskInfo != null) {
                                            if (diskInfoIsSdMethod != null)
                                                volume1.setSdCard((boolean) FileHelper.invokeMethod(diskInfoIsSdMethod, diskInfo));
                                            if (diskInfoIsUsbMethod != null)
                                                volume1.setUsb((boolean) FileHelper.invokeMethod(diskInfoIsUsbMethod, diskInfo));
                                        }
                                    }
                                }
                                else {
                                    // Without disk info, guess the kind of the volume from its path
                                    if (volumePath.toLowerCase().contains("usb"))
                                        volume1.setUsb(true);
                                    else
                                        volume1.setSdCard(true);
                                }
                            }
                            activity.volumes.add(volume1);
                        }
                    }
                }
            }
        }
        // Sorting runs once all volumes are added, and only then is the adapter told the whole
        // data set changed.
        FileHelper.sortVolumes(activity.volumes);
        adapter.notifyDataSetChanged();
    }

    /**
     * The category is stored before the permission check so openCategoryTab can read it either now
     * or when onPermissionResult replays code 2.
     */
    private void openCategory(FileCategory category) {
        this.category = category;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openCategoryTab();
        }
        else {
            requestStoragePermission(2);
        }
    }

    private void openCategoryTab() {
        // Tabs are scanned in pager order, with position i of the id list used as the ViewPager
        // page index; a tab already showing the same category is focused instead of adding a
        // duplicate.
        List<Integer> tabIds = activity.pagerAdapter.getFragmentIds();
        for (int i = 0, len = tabIds.size(); i < len; i++) {
            int id = tabIds.get(i);
            BaseFileFragment frag = activity.pagerAdapter.getItem(id);
            if (frag.getCategory() != null && frag.getCategory().equals(category)) {
                activity.viewPager.setCurrentItem(i);
                return;
            }
        }
        CategoryFragment fragment = CategoryFragment.newInstance(category);
        activity.pagerAdapter.addFragment(fragment);
    }

    /**
     * Unlike the category and file server cases, a volume always gets a new tab, so tapping the
     * same volume twice opens two explorer tabs.
     */
    private void openVolumeTab() {
        FileExplorerFragment fragment = FileExplorerFragment.newInstance(activity.volumes.get(selectedVolumeIndex));
        activity.pagerAdapter.addFragment(fragment);
    }

    /**
     * An existing tab whose browse kind is FILE_SERVER is focused; only when none is found is a
     * new FileServerFragment added.
     */
    private void openFileServerTab() {
        List<Integer> tabIds = activity.pagerAdapter.getFragmentIds();
        for (int i = 0, len = tabIds.size(); i < len; i++) {
            int id = tabIds.get(i);
            BaseFileFragment frag = activity.pagerAdapter.getItem(id);
            if (frag.getBrowseKind() != null && frag.getBrowseKind().equals(BrowseKind.FILE_SERVER)) {
                activity.viewPager.setCurrentItem(i);
                return;
            }
        }
        FileServerFragment fragment = new FileServerFragment();
        activity.pagerAdapter.addFragment(fragment);
    }

    /**
     * Both storage permissions are requested together under the caller's code, so
     * onPermissionResult can tell which action to resume.
     */
    private void requestStoragePermission(final int code) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // When Android says a rationale should be shown, the request waits behind an
            // indefinite Snackbar whose OK action makes the same request; its message text is set
            // to white.
            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.error_permission_required, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(activity, new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, code);
                        }
                    });
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            snackbar.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, code);
        }
    }
}

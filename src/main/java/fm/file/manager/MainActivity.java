/*
 * Runs the tabbed file browser. A ViewPager is filled by TabPagerAdapter, and each tab's
 * BaseFileFragment is found by turning a page position into a fragment id with getFragmentId and
 * passing that id to getItem. Fragments fill the public clipboardFiles, clipboardAction and
 * sourceTabId fields. The paste bar then calls pasteClipboard, which checks write access and asks
 * for storage access where needed, before startFileOperation hands the list to a FileOperationTask
 * and updates the media store and tabs once it reports back. While that task runs, a local
 * broadcast with an "askOverride" extra opens an overwrite question, and the answer is handed back
 * to the same task through its flags.
 */
package fm.file.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import fm.file.manager.view.MyTabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.explorer.ui.TabPagerAdapter;
import app.files.BaseFileFragment;
import app.files.BrowseKind;
import app.files.FileAction;
import app.files.FileHelper;
import app.files.FileOps;
import app.files.MediaStoreHelper;
import app.category.FileExplorerFragment;
import app.category.HomeFragment;
import app.model.FileItem;
import app.model.StorageVolume;
import app.filetask.FileOperationTask;

public class MainActivity extends AppCompatActivity {
    /**
     * The operation passed to FileOperationTask. Once the task finishes, it also decides which
     * media store updates run and whether the source tab is refreshed (CUT only). Nothing in this
     * class assigns it.
     */
    public FileAction clipboardAction;
    /**
     * Index into R.array.sort_items, saved under "sorting", with 0 as the default.
     */
    public int sortOrder;
    public boolean viewAsList;
    public boolean showHiddenFiles;

    /**
     * Created empty and never added to in this class. requestSafPermission looks up the volume
     * that holds a path in this list.
     */
    public final List<StorageVolume> volumes;
    public LinearLayout pasteButtons;
    public ViewPager viewPager;
    public MyTabLayout tabLayout;
    public TabPagerAdapter pagerAdapter;
    /**
     * Files for the next operation. pasteClipboard refuses to run while this is null or empty.
     */
    public List<FileItem> clipboardFiles;
    /**
     * Fragment id, not page position, of the tab the files came from. It is refreshed after a CUT
     * finishes.
     */
    public int sourceTabId;
    private AlertDialog sortDialog;
    private AlertDialog progressDialog;
    private View coordinatorLayout;
    private Button pasteButton;
    private long lastBackPressTime;
    /**
     * Kept after the task starts, so the override dialog's answers can reach the task that is
     * running.
     */
    private FileOperationTask fileOperationTask;
    public SharedPreferences prefs;
    /**
     * Home tab, added as the first page. On Android 11 and later it is added only once all-files
     * access is held. Runtime permission results are also passed to it.
     */
    private HomeFragment permissionTab;

    public MainActivity() {
        this.volumes = new ArrayList<>();
    }

    /**
     * Refreshes every tab except prevTab that shows prevPath or is a CATEGORY or HOME tab. prevTab
     * is compared with fragment ids, not positions. For example, with ids 0, 1 and 2, prevTab 1,
     * tab 0 HOME and tab 2 at prevPath, tabs 0 and 2 are refreshed and tab 1 is left alone.
     */
    public void refreshOtherTabs(String prevPath, int prevTab) {
        int size = pagerAdapter.getCount();
        for (int i = 0; i < size; i++) {
            int fragId = pagerAdapter.getFragmentId(i);
            if (fragId != prevTab) {
                BaseFileFragment fragment = pagerAdapter.getItem(fragId);
                if (fragment.getCurrentPath().equals(prevPath) ||
                        fragment.getBrowseKind() == BrowseKind.CATEGORY ||
                        fragment.getBrowseKind() == BrowseKind.HOME)
                    fragment.refreshList();
            }
        }
    }

    /**
     * Saved under "isViewAsList", the key onCreate reads, so the layout choice lasts across
     * launches.
     */
    public void setViewAsList(boolean viewAsList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isViewAsList", viewAsList);
        editor.apply();
        this.viewAsList = viewAsList;
    }

    /**
     * Built on first use and reused afterwards. hideProgressDialog only hides it, so the same
     * instance is shown again next time.
     */
    public void showProgress() {
        if (progressDialog == null) createProgressDialog();
        progressDialog.show();
    }

    /**
     * Asks for write access to the volume holding filePath. On Android 7 to 9 it uses the volume's
     * scoped access intent. Otherwise it shows a dialog that names the volume and then opens the
     * document tree picker. Both routes use request code 2, which onActivityResult handles.
     */
    public void requestSafPermission(String filePath) {
        StorageVolume volume = FileHelper.findVolume(volumes, filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
            android.os.storage.StorageVolume storageVolume = storageManager.getStorageVolume(new File(volume.getPath()));
            // A null directory asks for access to the whole volume, not one folder.
            Intent intent = storageVolume.createAccessIntent(null);
            startActivityForResult(intent, 2);
        } else {
            View promptView = getLayoutInflater().inflate(R.layout.dialog_saf_permission_info, null);
            // Shown name: internal storage by default, the SD card text, or for USB the volume
            // label when it is non-empty, else the generic USB text.
            String volumeName = getString(R.string.internal_storage);
            if (volume.isSdCard()) volumeName = getString(R.string.sdcard);
            else if (volume.isUsb()) {
                if (volume.getLabel() != null && volume.getLabel().length() > 0)
                    volumeName = volume.getLabel();
                else volumeName = getString(R.string.usb_storage);
            }
            TextView messageText = promptView.findViewById(R.id.message_text);
            // The volume name fills two format arguments and the volume path fills the third.
            String message = getString(R.string.message_saf_permission_required, volumeName, volumeName, volume.getPath());
            messageText.setText(message);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_saf_perm)
                    .setView(promptView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // EXTRA_INITIAL_URI exists only from API 26, so the picker's
                                // starting point is suggested only there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(filePath));
                                startActivityForResult(intent, 2);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .create().show();
        }
    }

    public void showSortDialog() {
        if (sortDialog == null) createSortDialog();
        sortDialog.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //request from settings activity
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Only the preferences reference is refreshed here. showHiddenFiles is re-read in
                // onResume.
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        } else if (requestCode == 2) {
            Uri treeUri = null;
            // error_global is shown when the result is OK but carries no data. A cancel shows
            // error_action_canceled, and a grant returns early without a toast.
            int message = R.string.error_global;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    treeUri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String packageName = getPackageName();
                        grantUriPermission(packageName, treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // A persistable grant keeps access to the chosen tree after the process
                        // restarts.
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    return;
                }
            } else message = R.string.error_action_canceled;
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
        }
        //this will happen on A11 devices
        else if (requestCode == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // Once access has been granted in Settings, the home tab that onCreate skipped
                    // is added now. Without it, the prompt reappears, and only Cancel, which
                    // finishes the activity, leaves the loop.
                    pagerAdapter.addFragmentTab(permissionTab, false);
                    pagerAdapter.notifyDataSetChanged();
                } else requestAllFilesAccess(requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the home tab, two presses within 1000 ms exit. For example, presses at 5000 and 5800
        // ms exit, but presses at 5000 and 6200 ms only show the toast again. Every press restarts
        // the timer. On other tabs, back is left to the tab's goBack.
        int currentTab = viewPager.getCurrentItem();
        BaseFileFragment fragment = pagerAdapter.getItem(pagerAdapter.getFragmentId(currentTab));
        BrowseKind kind = fragment.getBrowseKind();
        if (kind.equals(BrowseKind.HOME)) {
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else fragment.goBack();
    }

    /**
     * Shows a dialog that cannot be dismissed. OK opens the system all-files access screen with
     * requestCode, so the return lands in onActivityResult. Cancel closes the activity, because no
     * tab is added without this access.
     */
    private void requestAllFilesAccess(final int requestCode) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.message_perms_needed_for_manage_storage)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI points the settings screen at this app rather than at
                        // the list of all apps.
                        Uri uri = Uri.parse("package:" + getPackageName());
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), requestCode);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // app bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
        }

        // These three values are read once here. Only showHiddenFiles is read again in onResume.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sortOrder = prefs.getInt("sorting", 0);
        viewAsList = prefs.getBoolean("isViewAsList", false);
        showHiddenFiles = prefs.getBoolean("showHiddenFiles", false);

        // Receives "ListenerService" broadcasts; the ones carrying "askOverride" open the
        // overwrite question.
        LocalBroadcastManager.getInstance(this).registerReceiver(listenerReceiver, new IntentFilter("ListenerService"));

        coordinatorLayout = findViewById(R.id.coordinator_layout);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, viewPager);
        permissionTab = new HomeFragment();
        // On Android 11 and later the home tab is added only if all-files access is already held.
        // Otherwise it is added when the settings screen returns with code 102. Earlier versions
        // add it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                pagerAdapter.addFragmentTab(permissionTab, false);
            } else {
                requestAllFilesAccess(102);
            }
        } else pagerAdapter.addFragmentTab(permissionTab, false);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to 1000 pages alive on each side of the current page, so swiping away does not
        // destroy tab fragments.
        viewPager.setOffscreenPageLimit(1000);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // The paste button is enabled only while the shown tab can take a paste;
                // otherwise it is dimmed to half opacity.
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    // Selecting the tab keeps the tab strip in step with swipes.
                    tab.select();
                    int fragId = pagerAdapter.getFragmentId(position);
                    BaseFileFragment fragment = pagerAdapter.getItem(fragId);
                    if (fragment.canPaste()) {
                        pasteButton.setEnabled(true);
                        pasteButton.setAlpha(1.0f);
                    } else {
                        pasteButton.setEnabled(false);
                        pasteButton.setAlpha(0.5f);
                    }
                }
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // When a tab is left, its fragment (its tag holds the fragment id) leaves
                // selection mode, its padding returns to 12dp on both sides and its close button
                // is hidden.
                if (tab != null) {
                    if (tab.getTag() != null) {
                        BaseFileFragment fragment = pagerAdapter.getItem((Integer) tab.getTag());
                        fragment.exitSelectionMode();
                    }
                    View view = tab.getCustomView();
                    if (view != null) {
                        final float scale = getResources().getDisplayMetrics().density;
                        // Converts 12dp to pixels, rounding to nearest. At density 2.0 this is 24
                        // + 0.5 = 24.5, truncated to 24 px. At 3.0 it gives 36 px.
                        int padding = (int) (12 * scale + 0.5f);
                        view.setPadding(padding, 0, padding, 0);
                        ImageButton closeBtn = view.findViewById(R.id.btn_close);
                        closeBtn.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The home tab keeps padding on both sides. Other tabs drop the right padding next
                // to their close button, and the button is hidden at position 0, so the first tab
                // shows no close button.
                viewPager.setCurrentItem(tab.getPosition());
                final float scale = getResources().getDisplayMetrics().density;
                int padding = (int) (12 * scale + 0.5f);
                View view = tab.getCustomView();
                if (view != null) {
                    BaseFileFragment fragment = pagerAdapter.getItem((Integer) tab.getTag());
                    if (fragment.getBrowseKind().equals(BrowseKind.HOME))
                        view.setPadding(padding, 0, padding, 0);
                    else view.setPadding(padding, 0, 0, 0);
                    ImageButton closeBtn = view.findViewById(R.id.btn_close);
                    if (tab.getPosition() == 0)
                        closeBtn.setVisibility(View.GONE);
                    else closeBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // Starts empty, so pasting is refused until something fills the list.
        clipboardFiles = new ArrayList<>();

        //pastebar
        pasteButtons = findViewById(R.id.paste_buttons);
        pasteButton = findViewById(R.id.btn_paste);

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pasteClipboard();
            }
        });

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_paste);
        pasteButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        Button cancelButton = findViewById(R.id.btn_paste_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only hides the bar. The clipboard list and action are left as they were.
                pasteButtons.setVisibility(View.GONE);
            }
        });
        drawable = ContextCompat.getDrawable(this, R.drawable.ic_cancel);
        cancelButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        AdView mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads a banner ad into the layout's ad view.
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. On a grant the request code is passed to the
        // home tab; otherwise a snackbar with white text reports the denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionTab.onPermissionResult(requestCode);
        } else {
            Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.error_permission_denied,
                    Snackbar.LENGTH_SHORT);
            // snackbar_text is the Material library's id for the snackbar message view.
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a change made in SettingsActivity takes effect on return.
        // sortOrder and viewAsList are not re-read here.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showHiddenFiles = prefs.getBoolean("showHiddenFiles", false);
    }

    /**
     * Moves one page left, staying on page 0 when already there.
     */
    public void selectPreviousTab() {
        int position = viewPager.getCurrentItem();
        if (position > 0) position -= 1;
        viewPager.setCurrentItem(position);
    }

    /**
     * Checks that the current tab and clipboard allow a paste, then checks write access to the
     * sources (CUT only) and the destination. A missing storage grant triggers
     * requestSafPermission and ends the paste, so the user must press paste again afterwards.
     */
    private void pasteClipboard() {
        int currentPosition = viewPager.getCurrentItem();
        int fragId = pagerAdapter.getFragmentId(currentPosition);
        BaseFileFragment fragment = pagerAdapter.getItem(fragId);
        // A paste is refused unless the current tab can take one and the clipboard holds files.
        if (!fragment.canPaste()) {
            FileHelper.showToast(MainActivity.this, R.string.error_global);
            return;
        }
        if (clipboardFiles == null || clipboardFiles.size() == 0) {
            FileHelper.showToast(MainActivity.this, R.string.error_no_selected_file);
            return;
        }
        String destPath = fragment.getCurrentPath();
        // Before Android 11, moving files off removable storage means deleting the sources, so
        // their parent folders need a document tree grant.
        if (clipboardAction == FileAction.CUT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            boolean fileWithUncWriteablePathExists = false;
            String pathNeedsSafPermission = null;
            // stop at the first source folder on removable storage that has no SAF access yet
            for (FileItem fileItem : clipboardFiles) {
                if (!fileItem.isRemovable()) continue;
                fileWithUncWriteablePathExists = true;
                // Below KitKat no grant is looked up, but the flag is still set, so the paste is
                // refused below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) continue;
                File file = new File(fileItem.getPath());
                File parentFile = file.getParentFile();
                if (parentFile == null || FileOps.findDocumentFile(MainActivity.this, parentFile.getAbsolutePath()) != null)
                    continue;
                pathNeedsSafPermission = parentFile.getAbsolutePath();
                break;
            }
            // On API 21 and later, a missing grant starts a request and stops the paste, and the
            // paste goes on if every parent was found. Below API 21 any removable source makes the
            // paste fail with an error toast.
            if (fileWithUncWriteablePathExists) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (pathNeedsSafPermission != null) {
                        requestSafPermission(pathNeedsSafPermission);
                        return;
                    }
                } else {
                    FileHelper.showToast(MainActivity.this, R.string.error_global);
                    return;
                }
            }
        }
        FileExplorerFragment explorerFragment = ((FileExplorerFragment) fragment);
        StorageVolume root = explorerFragment.getStorageRoot();
        // An SD card or USB destination on API 21 to 29 needs a document file for destPath. Any
        // other destination, including every volume on Android 11 and later, is checked with
        // File.canWrite alone.
        if ((root.isSdCard() || root.isUsb()) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (FileOps.findDocumentFile(MainActivity.this, destPath) == null) {
                requestSafPermission(destPath);
                return;
            }
        } else {
            File file = new File(destPath);
            if (!file.canWrite()) {
                FileHelper.showToast(MainActivity.this, R.string.error_not_writable);
                return;
            }
        }

        // The bar is hidden before the task starts, so the same paste cannot be started twice from
        // it.
        pasteButtons.setVisibility(View.GONE);
        startFileOperation(destPath);
    }

    /**
     * Shows the progress dialog and runs a FileOperationTask on destPath with the current
     * clipboardAction and clipboardFiles. The listener runs when the task reports its result.
     */
    public void startFileOperation(String destPath) {
        showProgress();
        FileOperationTask.ResultListener listener = new FileOperationTask.ResultListener() {
            @Override
            public void onOperationFinished(FileOperationTask.OperationResult result) {
                // The tab refreshed is whichever one is shown when the task finishes, which may
                // not be the destination if the user switched tabs.
                int currentPosition = viewPager.getCurrentItem();
                int fragId = pagerAdapter.getFragmentId(currentPosition);
                BaseFileFragment fragment = pagerAdapter.getItem(fragId);
                // Keeps the media store in step: DELETE drops the removed paths, COPY adds the
                // created ones, and CUT does both.
                if (clipboardAction == FileAction.DELETE)
                    MediaStoreHelper.removeFromMediaStore(MainActivity.this, result.getRemovedPaths());
                if (clipboardAction == FileAction.COPY)
                    MediaStoreHelper.addToMediaStore(MainActivity.this, result.getCreatedPaths());
                if (clipboardAction == FileAction.CUT) {
                    MediaStoreHelper.removeFromMediaStore(MainActivity.this, result.getRemovedPaths());
                    MediaStoreHelper.addToMediaStore(MainActivity.this, result.getCreatedPaths());
                }
                fragment.refreshList();
                if (clipboardAction == FileAction.CUT) {
                    // sourceTabId is a fragment id, so it goes straight to getItem without
                    // getFragmentId.
                    BaseFileFragment sourceFragment = pagerAdapter.getItem(sourceTabId);
                    sourceFragment.refreshList();
                }
                hideProgressDialog();
                pasteButtons.setVisibility(View.GONE);
                FileHelper.showMessage(getApplicationContext(), result.getMessage());
            }
        };

        // The reference is kept so showOverrideDialog can answer this same task.
        fileOperationTask = new FileOperationTask(this, clipboardAction, destPath, clipboardFiles, listener);
        fileOperationTask.execute();
    }

    private void createProgressDialog() {
        View promptView = getLayoutInflater().inflate(R.layout.dialog_progress, null);
        progressDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.app_name))
                .setView(promptView)
                .setCancelable(false)
                .create();
    }

    private void createSortDialog() {
        String[] sortItems = getResources().getStringArray(R.array.sort_items);
        // File sorting order
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.dialog_title_sort_by);
        // The checked row is sortOrder, an index into R.array.sort_items, and the chosen index is
        // saved under "sorting". After saving, applySortOrder is called on LOCAL and CATEGORY
        // fragments.
        builder.setSingleChoiceItems(new ArrayAdapter<String>(MainActivity.this, R.layout.dialog_sorting, sortItems), sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the row that was tapped.
                sortOrder = which;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("sorting", sortOrder);
                editor.apply();
                dialog.dismiss();

                int currentPosition = viewPager.getCurrentItem();
                int fragId = pagerAdapter.getFragmentId(currentPosition);
                BaseFileFragment fragment = pagerAdapter.getItem(fragId);
                BrowseKind kind = fragment.getBrowseKind();
                if (kind.equals(BrowseKind.LOCAL) || kind.equals(BrowseKind.CATEGORY))
                    fragment.applySortOrder();
            }
        });
        sortDialog = builder.create();
    }

    public void hideProgressDialog() {
        // Hidden rather than dismissed, so showProgress can reuse the instance.
        progressDialog.hide();
    }

    /**
     * Hides the progress dialog and asks whether to overwrite the file named by the bundle's
     * "name" entry. Yes sets overrideAll to true and Skip sets it to false. Both then show
     * progress again and set the answered flag, with the choice stored before the flag.
     */
    private void showOverrideDialog(final Bundle bundle) {
        hideProgressDialog();
        // Skips the dialog when the activity is finishing, since a window cannot be attached to an
        // activity that is going away.
        if (!MainActivity.this.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_title_override)
                    .setMessage(getString(R.string.override_confirm_message,
                            bundle.getString("name")))
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.showProgress();
                            fileOperationTask.setOverrideAll(true);
                            fileOperationTask.setOverrideAnswered(true);
                        }
                    })
                    .setNegativeButton(R.string.dialog_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.showProgress();
                            fileOperationTask.setOverrideAll(false);
                            fileOperationTask.setOverrideAnswered(true);
                        }
                    });
            builder.show();
        }
    }

    public void openSettings() {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        // Request code 1. When it returns OK, onActivityResult re-reads the preferences.
        startActivityForResult(intent, 1);
    }

    private final BroadcastReceiver listenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ListenerService")) {
                Bundle bundle = intent.getExtras();
                // Broadcasts without an "askOverride" extra are ignored.
                if (bundle != null && bundle.containsKey("askOverride")) {
                    showOverrideDialog(bundle);
                }
            }
        }
    };
}

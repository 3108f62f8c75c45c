/*
 * Shows the files of one media category as a tab of the main activity, found through the
 * MediaStore content provider rather than by listing a folder. A refresh posts reloadItems, which
 * queries the provider in queryCategoryFiles, drops hidden files unless the activity allows them,
 * turns the rest into FileItem entries in the list the adapter shows, and sorts them with the
 * activity's sort order. A long press starts selection mode, whose bottom buttons act on the
 * adapter's selection: copy and cut stage it in the activity's clipboard fields, delete asks for
 * confirmation and then starts an operation, and rename and properties open dialogs. onCreate must
 * run before onCreateView, because view setup reads the activity, context and category that
 * onCreate caches. The tab has no folder of its own, so it reports an empty path and refuses
 * paste.
 */
package app.category;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.explorer.ui.FileListAdapter;
import app.filedialogs.PropertiesDialog;
import app.filedialogs.RenameDialog;
import app.files.BaseFileFragment;
import app.files.BrowseKind;
import app.files.FileAction;
import app.files.FileCategory;
import app.files.FileHelper;
import app.files.FileOps;
import app.model.FileItem;
import app.selection.SelectionModeController;

import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategoryFragment extends BaseFileFragment {
    /**
     * The same list instance is handed to the adapter when it is built, so reloadItems refills it
     * in place and then notifies the adapter instead of replacing it.
     */
    private final List<FileItem> items = new ArrayList<>();

    /**
     * Any active selection is ended first, so no selection made on the old entries outlives the
     * rebuild.
     */
    private void reloadItems() {
        if (this.selectionController.isActive()) {
            this.selectionController.finish();
        }
        File[] files = queryCategoryFiles(this.category);
        if (files != null) {
            // The breadcrumb bar holds only the category label, and its listener reloads this same
            // category.
            FileHelper.buildBreadcrumb(this.context, this.breadcrumbListener, this.breadcrumbs, this.category.getLabel());
            scrollBreadcrumbsToEnd();
            this.items.clear();
            // The adapter is cleared and notified before the rebuild, so the view drops the old
            // rows even if no entries come back.
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
            List<File> shownFiles = new ArrayList<>();
            for (File file : files) {
                // A file is kept when the activity's show-hidden setting is on, or when the file
                // is not hidden.
                if (this.mainOwnActivity.showHiddenFiles || !file.isHidden()) {
                    shownFiles.add(file);
                }
            }
            FileOps.buildEntries(shownFiles.toArray(new File[0]), this.items, this.mainOwnActivity.volumes);
            // The empty view is shown exactly when no entry survived the filtering, for example a
            // category with only hidden files and the setting off.
            this.emptyView.setVisibility(this.items.size() == 0 ? View.VISIBLE : View.GONE);
            FileHelper.sortEntries(this.items, this.mainOwnActivity.sortOrder);
            // The view cache is sized to the entry count, so every row's view can stay cached, for
            // example 40 files gives a cache of 40.
            this.recyclerView.setItemViewCacheSize(this.items.size());
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The scroll is posted 100 ms later so the width is read after the crumbs just built have had
     * a chance to be laid out. Scrolling to the full width is clamped by the scroll view to its
     * end, which brings the last crumb into view.
     */
    private void scrollBreadcrumbsToEnd() {
        this.breadcrumbScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                breadcrumbScroll.smoothScrollTo(breadcrumbScroll.findViewById(R.id.breadcrumbs).getWidth(), 0);
            }
        }, 100);
    }

    private void deleteSelected() {
        List<FileItem> selectedItems = this.adapter.getSelectedItems();
        if (selectedItems.size() == 0) {
            FileHelper.showToast(getContext(), R.string.error_no_selected_file);
            return;
        }
        // Files on removable storage may need access to their parent folder before deleting
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // onRemovableStorage becomes true for any selected removable item. permissionPath
            // holds the parent folder of the first removable item that has no document access yet.
            boolean onRemovableStorage = false;
            String permissionPath = null;
            for (FileItem fileItem : selectedItems) {
                if (!fileItem.isRemovable()) {
                    continue;
                }
                onRemovableStorage = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Below Lollipop, removable items are only flagged and not checked, which
                    // leads to the error toast further down.
                    continue;
                }
                File parentFile = new File(fileItem.getPath()).getParentFile();
                if (parentFile != null && FileOps.findDocumentFile(this.context, parentFile.getAbsolutePath()) == null) {
                    permissionPath = parentFile.getAbsolutePath();
                    // The loop stops at the first parent folder that lacks access, so only one
                    // folder is requested per attempt. The method then returns without showing the
                    // confirmation.
                    break;
                }
            }
            if (onRemovableStorage) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    FileHelper.showToast(this.context, R.string.error_global);
                    return;
                }
                if (permissionPath != null) {
                    this.mainOwnActivity.requestSafPermission(permissionPath);
                    return;
                }
            }
        }
        // The count is passed as a string into the message, for example three selected items give
        // "3".
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mainOwnActivity).setTitle(R.string.dialog_title_delete).setMessage(getString(R.string.delete_confirm_message, String.valueOf(selectedItems.size())));
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The clipboard and action are set only on confirmation, and selection mode is
                // exited before the operation starts.
                CategoryFragment.this.mainOwnActivity.clipboardFiles.clear();
                CategoryFragment.this.mainOwnActivity.clipboardFiles.addAll(selectedItems);
                CategoryFragment.this.mainOwnActivity.clipboardAction = FileAction.DELETE;
                CategoryFragment.this.selectionController.finish();
                // The empty string is given as the operation path, matching getCurrentPath,
                // because this tab is not tied to a folder.
                CategoryFragment.this.mainOwnActivity.startFileOperation("");
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * For MUSIC, playlist results are gathered first by a recursive call and audio files are
     * appended after them. The recursion goes only one level deep, because the PLAYLIST case does
     * not recurse.
     */
    private File[] queryCategoryFiles(FileCategory fileCategory) {
        Uri uri;
        String selection;
        String[] selectionArgs;
        ArrayList<File> files = new ArrayList<>();
        if (fileCategory.equals(FileCategory.MUSIC)) {
            files.addAll(Arrays.asList(queryCategoryFiles(FileCategory.PLAYLIST)));
        }
        ContentResolver contentResolver = this.mainOwnActivity.getContentResolver();
        switch (fileCategory) {
            case MUSIC:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = null;
                selectionArgs = null;
                break;
            case PLAYLIST:
                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                selection = null;
                selectionArgs = null;
                break;
            case VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                selection = null;
                selectionArgs = null;
                break;
            case IMAGE:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = null;
                selectionArgs = null;
                break;
            case DOCUMENT:
                uri = MediaStore.Files.getContentUri("external");
                // Eleven MIME types are looked up from their extensions, one for each "?" in the
                // selection below. Adding an extension needs both a new argument and another
                // "mime_type=?".
                selectionArgs = new String[]{MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtf"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("html")};
                selection = "mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=? OR mime_type=?";
                break;
            default:
                uri = null;
                selection = null;
                selectionArgs = null;
                break;
        }
        // A null projection asks the provider for all columns, and a null sort order leaves the
        // provider's default order. The entries are sorted again in reloadItems.
        Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The "_data" column holds the file's path. Its index is looked up once before the
                // loop.
                int columnIndex = cursor.getColumnIndex("_data");
                do {
                    // The stored value is a plain file path, so '#', '?' and '%' stay part of the
                    // name; rows giving no path are skipped.
                    Uri fileUri = Uri.fromFile(new File(cursor.getString(columnIndex)));
                    if (!(fileUri == null || fileUri.getPath() == null)) {
                        files.add(new File(fileUri.getPath()));
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed once reading is done. A null cursor simply adds nothing, so
            // MUSIC can still return its playlists.
            cursor.close();
        }
        // An empty category yields an empty array, not null.
        return files.toArray(new File[0]);
    }

    /**
     * Set in onCreate from the "fileCategory" argument. It stays null when the fragment has no
     * arguments.
     */
    private FileCategory category;
    private SwipeRefreshLayout swipeRefresh;
    private View.OnClickListener breadcrumbListener;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private HorizontalScrollView breadcrumbScroll;
    private LinearLayout breadcrumbs;
    private LinearLayout emptyView;
    /**
     * Built in onCreateView over the adapter and the bottom button bar. It decides whether taps
     * select rows or open files.
     */
    private SelectionModeController selectionController;
    private Context context;
    private MainActivity mainOwnActivity;
    /**
     * Assigned from outside through setTabId, and recorded as the source tab when files are staged
     * for copy or cut.
     */
    private int tabId;

    /**
     * The category travels in the arguments under "fileCategory", so it comes back with the
     * fragment; onCreate reads it with the same key.
     */
    public static CategoryFragment newInstance(FileCategory fileCategory) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("fileCategory", fileCategory);
        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }

    /**
     * Acts only when exactly one item is selected. Any other count does nothing and shows no
     * message.
     */
    private void renameSelected() {
        if (this.adapter.getSelectedCount() == 1) {
            RenameDialog renameDialog = new RenameDialog(this.mainOwnActivity, this.adapter.getFirstSelectedItem(), new RenameDialog.Callback() {
                @Override
                public void onPermissionRequired(String path) {
                    CategoryFragment.this.mainOwnActivity.requestSafPermission(path);
                }

                @Override
                public void onRenamed(FileItem fileItem, File file) {
                    CategoryFragment.this.refreshList();
                    // Other tabs are refreshed for the renamed item's parent folder, with this
                    // tab's id passed along.
                    CategoryFragment.this.mainOwnActivity.refreshOtherTabs(fileItem.getParent(), CategoryFragment.this.getTabId());
                }
            });
            renameDialog.show();
        }
    }

    @Override
    public void applySortOrder() {
        // Reloading is enough, because reloadItems sorts with the activity's current sort order.
        refreshList();
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_category, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View categoryView = layoutInflater.inflate(R.layout.fragment_category, viewGroup, false);
        this.swipeRefresh = categoryView.findViewById(R.id.swipe_refresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CategoryFragment.this.refreshList();
                // The spinner is stopped at once, while the actual reload runs 100 ms later
                // through refreshList.
                CategoryFragment.this.swipeRefresh.setRefreshing(false);
            }
        });
        this.emptyView = categoryView.findViewById(R.id.empty_folder);
        LinearLayout bottomButtons = categoryView.findViewById(R.id.bottom_buttons);
        this.breadcrumbs = categoryView.findViewById(R.id.breadcrumbs);
        this.breadcrumbScroll = categoryView.findViewById(R.id.breadcrumb_wrapper);
        this.recyclerView = categoryView.findViewById(R.id.fm_list);
        FileHelper.setupLayout(this.context, this.recyclerView, this.mainOwnActivity.viewAsList ? "list" : "grid");
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.btn_copy) {
                    CategoryFragment.this.stageSelectedFiles(FileAction.COPY);
                } else if (id == R.id.btn_delete) {
                    CategoryFragment.this.deleteSelected();
                } else if (id == R.id.btn_rename) {
                    CategoryFragment.this.renameSelected();
                } else if (id == R.id.btn_cut) {
                    CategoryFragment.this.stageSelectedFiles(FileAction.CUT);
                } else if (id == R.id.btn_properties) {
                    CategoryFragment.this.showProperties();
                }
            }
        };
        // Each pair is a button id and its icon. All five buttons share one listener that
        // dispatches on the view id.
        for (int[] data : new int[][]{new int[]{R.id.btn_copy, R.drawable.ic_copy}, new int[]{R.id.btn_delete, R.drawable.ic_delete}, new int[]{R.id.btn_rename, R.drawable.ic_rename}, new int[]{R.id.btn_properties, R.drawable.ic_properties}, new int[]{R.id.btn_cut, R.drawable.ic_cut}}) {
            Button button = categoryView.findViewById(data[0]);
            button.setOnClickListener(buttonListener);
            // The icon goes in the top slot (left, top, right, bottom), so it sits above the
            // button text.
            button.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this.context, data[1]), null, null);
        }
        this.breadcrumbListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryFragment.this.refreshList();
            }
        };
        this.adapter = new FileListAdapter(this.context, this.items, this.mainOwnActivity.viewAsList);
        this.adapter.setOnItemClickListener(new FileListAdapter.FileItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In selection mode a tap is routed to startSelection, the same as a long press.
                // Otherwise only regular files are opened, and anything else is ignored.
                if (CategoryFragment.this.selectionController.isActive()) {
                    CategoryFragment.this.selectionController.startSelection(position);
                    return;
                }
                String path = CategoryFragment.this.items.get(position).getPath();
                if (new File(path).isFile()) {
                    FileOps.openFile(CategoryFragment.this.mainOwnActivity, CategoryFragment.this.context, path);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                CategoryFragment.this.selectionController.startSelection(position);
                return true;
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        // The controller has to exist before the first reload runs, because reloadItems checks it.
        // That reload is posted by refreshList just below.
        this.selectionController = new SelectionModeController(this.mainOwnActivity, this.adapter, bottomButtons);
        refreshList();
        return categoryView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.btn_sort) {
            this.mainOwnActivity.showSortDialog();
        } else if (itemId == R.id.item_refresh) {
            refreshList();
        } else if (itemId == R.id.grid) {
            // The adapter is set again and its cached holders are cleared, so rows are recreated
            // for the new layout instead of reusing holders built for the old one.
            this.mainOwnActivity.setViewAsList(false);
            FileHelper.setupLayout(this.context, this.recyclerView, "grid");
            this.adapter.setListMode(this.mainOwnActivity.viewAsList);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.clearViewHolders();
            this.adapter.notifyDataSetChanged();
        } else if (itemId == R.id.list) {
            // This mirrors the grid branch with list mode.
            this.mainOwnActivity.setViewAsList(true);
            FileHelper.setupLayout(this.context, this.recyclerView, "list");
            this.adapter.setListMode(this.mainOwnActivity.viewAsList);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.clearViewHolders();
            this.adapter.notifyDataSetChanged();
        } else if (itemId == R.id.settings) {
            this.mainOwnActivity.openSettings();
        } else if (itemId == R.id.exit) {
            this.mainOwnActivity.finish();
        }
        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change can change the breadcrumb width, so the bar is scrolled to its
        // end again.
        scrollBreadcrumbsToEnd();
    }

    @Override
    public boolean canPaste() {
        // The tab has no folder to paste into. Files copied or cut here are pasted from another
        // tab.
        return false;
    }

    /**
     * Reads the category argument and caches the activity and context that onCreateView and the other
     * methods use.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are called.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.category = (FileCategory) arguments.getSerializable("fileCategory");
        }
        this.mainOwnActivity = (MainActivity) getActivity();
        // These cached references are used throughout, including in onCreateView and the list
        // building.
        this.context = getContext();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem viewItem = menu.findItem(R.id.item_view);
        if (viewItem != null) {
            viewItem.getSubMenu().clearHeader();
            // The icon reflects the current mode: list icon in list mode, grid icon in grid mode.
            viewItem.setIcon(this.mainOwnActivity.viewAsList ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
        }
    }

    @Override
    public FileCategory getCategory() {
        return this.category;
    }

    @Override
    public int getTabId() {
        return this.tabId;
    }

    @Override
    public String getCurrentPath() {
        // An empty string, because the category is not tied to a directory.
        return "";
    }

    @Override
    public String getTitle() {
        return this.category.getLabel();
    }

    @Override
    public BrowseKind getBrowseKind() {
        return BrowseKind.CATEGORY;
    }

    @Override
    public void refreshList() {
        // Each call creates a handler on the calling thread's looper and posts a reload 100 ms
        // later. Several quick calls each run their own reload.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CategoryFragment.this.reloadItems();
            }
        }, 100);
    }

    private void showProperties() {
        new PropertiesDialog(this.mainOwnActivity, this.adapter, "N/A").show();
    }

    @Override
    public void goBack() {
        // Back goes to the previous tab, because there is no parent folder to go up to.
        this.mainOwnActivity.selectPreviousTab();
    }

    /**
     * Unlike delete, staging needs no confirmation and records this tab as the source. Nothing is
     * moved or copied until the paste buttons shown at the end are used elsewhere.
     */
    private void stageSelectedFiles(FileAction action) {
        List<FileItem> selectedItems = this.adapter.getSelectedItems();
        // With nothing selected, only a toast is shown, and the clipboard keeps its earlier
        // contents.
        if (selectedItems.size() == 0) {
            FileHelper.showToast(getContext(), R.string.error_no_selected_file);
            return;
        }
        // The clipboard is cleared before adding, so earlier staged files are replaced, not
        // merged.
        this.mainOwnActivity.clipboardFiles.clear();
        this.mainOwnActivity.clipboardFiles.addAll(selectedItems);
        this.mainOwnActivity.clipboardAction = action;
        this.mainOwnActivity.sourceTabId = this.tabId;
        this.selectionController.finish();
        this.mainOwnActivity.pasteButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void exitSelectionMode() {
        // Does nothing when no selection is active.
        if (this.selectionController.isActive()) {
            this.selectionController.finish();
        }
    }

    @Override
    public void setTabId(int tabId) {
        this.tabId = tabId;
    }
}

/*
 * A storage-volume browser tab. It lists one folder of a device volume, with breadcrumbs, an
 * empty-folder view and a list or grid that can be switched. A selection mode drives copy, cut,
 * delete, rename and properties actions. Every navigation or change ends in refreshList, which
 * posts reloadFiles to rebuild the shared items list that the adapter displays. Copy, cut and
 * delete only fill the activity's shared clipboard; MainActivity carries out the operation.
 * setStorageRoot (through newInstance) must run before onCreate, because onCreate starts
 * currentPath at the volume's path.
 */
package app.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.explorer.ui.FileListAdapter;
import app.filedialogs.NewFolderDialog;
import app.filedialogs.PropertiesDialog;
import app.filedialogs.RenameDialog;
import app.files.BaseFileFragment;
import app.files.BrowseKind;
import app.files.FileAction;
import app.files.FileCategory;
import app.files.FileHelper;
import app.files.FileOps;
import app.model.FileItem;
import app.model.StorageVolume;
import app.selection.SelectionModeController;

import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerFragment extends BaseFileFragment {

	/**
	 * An empty string marks the filesystem root; reloadFiles turns "/" into "" and lists "/.." for
	 * it.
	 */
	private String currentPath;
	private RecyclerView fileList;
	private StorageVolume storageRoot;
	private MainActivity activity;
	private Context context;

	private FileListAdapter adapter;
	private SelectionModeController selection;
	private LinearLayout breadcrumbs;
	private HorizontalScrollView breadcrumbScroll;
	private LinearLayout emptyFolderView;
	/**
	 * The same list instance is passed to the adapter, so filling it here is what the adapter
	 * displays.
	 */
	private final List<FileItem> items=new ArrayList<>();
	private View.OnClickListener breadcrumbClickListener;
	private SwipeRefreshLayout swipeRefresh;
	private int tabId;

	/*
	 * Loads the current folder contents.
	 */
	private void reloadFiles(){
		// A reload changes item positions, so a selection still open would point at the wrong
		// entries.
		if(selection.isActive())
			selection.finish();

		if(currentPath.equals("/"))
			currentPath="";

		// "/.." is the parent of the filesystem root, which resolves to the root itself.
		File rootDirectory=new File(currentPath.equals("") ? "/.." : currentPath);
		File[] children=rootDirectory.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file){
				return activity.showHiddenFiles || !file.isHidden();
			}
		});

		// listFiles returns null when the path is not a readable directory; then breadcrumbs and
		// entries keep showing the previous folder.
		if(children != null){
			FileHelper.buildBreadcrumb(context,breadcrumbClickListener,breadcrumbs,currentPath);
			scrollBreadcrumbsToEnd();
			// The adapter is cleared and notified before entries are rebuilt, so it never shows
			// stale rows against the refilled list.
			items.clear();
			adapter.clear();
			adapter.notifyDataSetChanged();

			FileOps.buildEntries(children,items,activity.volumes);
			emptyFolderView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
			FileHelper.sortEntries(items,activity.sortOrder);
			// The view cache is sized to the entry count, so every row stays cached after it is
			// first shown.
			fileList.setItemViewCacheSize(items.size());
			adapter.notifyDataSetChanged();
		}
	}

	private void showCreateFolderDialog(){
		NewFolderDialog.Callback callback=new NewFolderDialog.Callback(){
			@Override
			public void onPermissionRequired(String path){
				activity.requestSafPermission(path);
			}

			@Override
			public void onFolderCreated(){
				refreshList();
			}
		};

		new NewFolderDialog(activity,currentPath,callback).show();
	}

	private void scrollBreadcrumbsToEnd(){
		// The 100 ms delay lets the freshly built breadcrumb row be laid out first; scrolling to
		// its width brings the last crumb into view.
		breadcrumbScroll.postDelayed(new Runnable(){
			@Override
			public void run(){
				View view=breadcrumbScroll.findViewById(R.id.breadcrumbs);
				breadcrumbScroll.smoothScrollTo(view.getWidth(),0);
			}
		},100);
	}

	/**
	 * Fills the activity's shared clipboard with the selection, the action and this tab's id, then
	 * shows the paste bar. Pasting happens elsewhere. With nothing selected, only a toast appears
	 * and the clipboard is left unchanged.
	 */
	private void prepareClipboard(FileAction action){
		List<FileItem> selected=adapter.getSelectedItems();
		if(selected.size() == 0){
			FileHelper.showToast(getContext(),R.string.error_no_selected_file);
			return;
		}

		activity.clipboardFiles.clear();
		activity.clipboardFiles.addAll(selected);
		activity.clipboardAction=action;
		activity.sourceTabId=tabId;
		selection.finish();
		activity.pasteButtons.setVisibility(View.VISIBLE);
	}

	/*
	   If selected file(s) belong to folders that need document access, asks permission for the first such folder.
	 */
	private void confirmDelete(){
		List<FileItem> selected=adapter.getSelectedItems();

		//no file selected
		if(selected.size() == 0){
			FileHelper.showToast(getContext(),R.string.error_no_selected_file);
			return;
		}

		//parent folder permission check only runs below API 30
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			// needsRoot is set by any removable entry. fullRootAccess drops to false at the first
			// removable entry whose parent has no document access.
			boolean needsRoot=false;
			boolean fullRootAccess=true;
			String parentPathWithoutPermission=null;

			for(FileItem entry : selected){
				if(entry.isRemovable()){
					needsRoot=true;
					// Before Lollipop there is no document access, so one removable entry is
					// enough to refuse the delete.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						break;
					}

					File parentFolder=new File(entry.getPath()).getParentFile();
					if(parentFolder != null){
						//do we have permission to manage the parent folder(s)?
						if(FileOps.findDocumentFile(context,parentFolder.getAbsolutePath()) == null){
							parentPathWithoutPermission=parentFolder.getAbsolutePath();
							fullRootAccess=false;
							break;
						}
					}
				}
			}

			if(needsRoot){
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					if(!fullRootAccess){
						// The dialog is not shown in this case; the user has to start the delete
						// again after granting access.
						activity.requestSafPermission(parentPathWithoutPermission);
						return;
					}
				}else{
					FileHelper.showToast(context,R.string.error_global);
					return;
				}
			}
		}

		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_title_delete)
				.setMessage(getString(R.string.delete_confirm_message,String.valueOf(selected.size())))
				.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
						// Deletion runs through the same clipboard path as copy and move, with
						// DELETE as the action and an empty target path.
						activity.clipboardFiles.clear();
						activity.clipboardFiles.addAll(selected);
						activity.clipboardAction=FileAction.DELETE;
						selection.finish();
						activity.startFileOperation("");
					}
				})
				.setNegativeButton(R.string.dialog_cancel,null)
				.show();
	}

	public static FileExplorerFragment newInstance(StorageVolume storageRoot){
		FileExplorerFragment fragment=new FileExplorerFragment();
		fragment.setStorageRoot(storageRoot);
		return fragment;
	}

	private void showRenameDialog(){
		// Renaming needs exactly one selected item; with zero or several selected, this does
		// nothing.
		if(adapter.getSelectedCount() == 1){
			final FileItem selectedItem=adapter.getFirstSelectedItem();
			RenameDialog.Callback callback=new RenameDialog.Callback(){
				@Override
				public void onPermissionRequired(String path){
					activity.requestSafPermission(path);
				}

				@Override
				public void onRenamed(FileItem oldItem,File newFile){
					refreshList();
					// The other tabs are told about the old parent folder, so tabs showing it can
					// reload.
					activity.refreshOtherTabs(oldItem.getParent(),getTabId());
				}
			};

			new RenameDialog(activity,selectedItem,callback).show();
		}
	}

	private void showProperties(){
		new PropertiesDialog(activity,adapter,currentPath).show();
	}

	private void navigateUp(){
		// Going up from the volume root, or from the filesystem root, leaves this tab instead of
		// changing folder.
		if(currentPath.equals(storageRoot.getPath()) || currentPath.equals("")){
			activity.selectPreviousTab();
			return;
		}

		// For example, "/storage/emulated" becomes "/storage", and "/storage" becomes "/", which
		// reloadFiles turns into "".
		currentPath=new File(currentPath).getParent();
		refreshList();
	}

	@Override
	public boolean canPaste(){
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		//replaces view mode icon
		MenuItem viewItem=menu.findItem(R.id.item_view);
		if(viewItem != null){
			viewItem.getSubMenu().clearHeader();
			viewItem.setIcon(activity.viewAsList ? R.drawable.ic_view_list : R.drawable.ic_view_grid);
		}
	}

	@Override
	public String getCurrentPath(){
		return currentPath;
	}

	@Override
	public FileCategory getCategory(){
		return null;
	}

	@Override
	public BrowseKind getBrowseKind(){
		return BrowseKind.LOCAL;
	}

	@Override
	public void refreshList(){
		// The Handler is bound to the calling thread's looper. The 100 ms delay runs reloadFiles
		// after the current event finishes, so dialogs, clicks and swipes all reload the same way.
		final Handler refreshHandler=new Handler();
		refreshHandler.postDelayed(new Runnable(){
			@Override
			public void run(){
				reloadFiles();
			}
		},100);
	}

	@Override
	public int getTabId(){
		return tabId;
	}

	@Override
	public String getTitle(){
		// A volume that is neither primary nor an SD card takes its label, or the USB-storage
		// string when the label is null or empty.
		if(storageRoot.isPrimary())
			return "Local";
		else if(storageRoot.isSdCard())
			return getString(R.string.sdcard);
		else
			return storageRoot.getLabel() != null && storageRoot.getLabel().length() > 0 ? storageRoot.getLabel() : getString(R.string.usb_storage);
	}

	@Override
	public void goBack(){
		navigateUp();
	}

	@Override
	public void applySortOrder(){
		refreshList();
	}

	@Override
	public void exitSelectionMode(){
		if(selection.isActive())
			selection.finish();
	}

	@Override
	public void setTabId(int tabId){
		this.tabId=tabId;
	}

	public StorageVolume getStorageRoot(){
		return storageRoot;
	}

	public void setStorageRoot(StorageVolume storageRoot){
		this.storageRoot=storageRoot;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//show 'sort' menu in action bar
		setHasOptionsMenu(true);

		activity=(MainActivity)getActivity();
		context=getContext();
		// storageRoot must already be set here; newInstance does this.
		currentPath=storageRoot.getPath();
	}

	@SuppressLint("RestrictedApi")
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		inflater.inflate(R.menu.menu_explorer,menu);
		super.onCreateOptionsMenu(menu,inflater);

		//show menu item icons
		if(menu instanceof MenuBuilder)
			((MenuBuilder)menu).setOptionalIconsVisible(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View explorerView=inflater.inflate(R.layout.fragment_explorer,container,false);

		swipeRefresh=explorerView.findViewById(R.id.swipe_refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				refreshList();
				// The spinner is hidden at once because the reload has only been posted, not run.
				swipeRefresh.setRefreshing(false);
			}
		});

		emptyFolderView=explorerView.findViewById(R.id.empty_folder);
		LinearLayout bottomButtons=explorerView.findViewById(R.id.bottom_buttons);
		breadcrumbs=explorerView.findViewById(R.id.breadcrumbs);
		breadcrumbScroll=explorerView.findViewById(R.id.breadcrumb_wrapper);

		fileList=explorerView.findViewById(R.id.fm_list);
		FileHelper.setupLayout(context,fileList,(activity.viewAsList ? "list" : "grid"));

		//bottom buttons
		View.OnClickListener onClickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v){
				int id=v.getId();
				if(id == R.id.btn_copy)
					prepareClipboard(FileAction.COPY);
				else if(id == R.id.btn_delete)
					confirmDelete();
				else if(id == R.id.btn_rename)
					showRenameDialog();
				else if(id == R.id.btn_cut)
					prepareClipboard(FileAction.CUT);
				else if(id == R.id.btn_properties)
					showProperties();
			}
		};

		//drawable ids for each button
		int[][] buttonDrawables={
				{R.id.btn_copy,R.drawable.ic_copy},
				{R.id.btn_delete,R.drawable.ic_delete},
				{R.id.btn_rename,R.drawable.ic_rename},
				{R.id.btn_properties,R.drawable.ic_properties},
				{R.id.btn_cut,R.drawable.ic_cut}};

		for(int[] data : buttonDrawables){
			Button button=explorerView.findViewById(data[0]);
			button.setOnClickListener(onClickListener);
			button.setCompoundDrawablesWithIntrinsicBounds(null,AppCompatResources.getDrawable(context,data[1]),null,null);
		}

		breadcrumbClickListener=new View.OnClickListener(){
			@Override
			public void onClick(View v){
				currentPath=v.getTag().toString();
				refreshList();
			}
		};

		adapter=new FileListAdapter(context,items,activity.viewAsList);
		adapter.setOnItemClickListener(new FileListAdapter.FileItemClickListener(){
			@Override
			public void onItemClick(View view,int pos){
				// While selection mode is active, a tap changes the selection instead of opening
				// the item.
				if(selection.isActive()){
					selection.startSelection(pos);
					return;
				}
				FileItem entry=items.get(pos);
				String path=entry.getPath();
				File file=new File(path);
				// A readable directory becomes currentPath. An unreadable one shows an
				// access-denied toast. A path that is neither a file nor a directory is ignored.
				if(file.isFile()){
					FileOps.openFile(activity,context,path);
				}else if(file.isDirectory()){
					if(file.canRead()){
						currentPath=path;
						refreshList();
					}else{
						FileHelper.showToast(getContext(),R.string.error_access_denied);
					}
				}
			}

			@Override
			public boolean onItemLongClick(View view,int pos){
				// Returning true consumes the long press, so it does not also count as a tap.
				selection.startSelection(pos);
				return true;
			}
		});

		fileList.setAdapter(adapter);
		// The selection controller is built after the adapter it watches and before the first
		// reload that clears it.
		selection=new SelectionModeController(activity,adapter,bottomButtons);
		refreshList();

		return explorerView;
	}

	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		scrollBreadcrumbsToEnd(); //fix scroll position
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id=item.getItemId();
		if(id == R.id.btn_sort){
			activity.showSortDialog();
		}else if(id == R.id.btn_add_dir){
			showCreateFolderDialog();
		}else if(id == R.id.item_refresh){
			refreshList();
		}else if(id == R.id.grid){
			// Switching modes rebuilds the layout manager and re-attaches the adapter, then drops
			// cached holders, so rows inflate again with the new layout.
			activity.setViewAsList(false);
			FileHelper.setupLayout(context,fileList,"grid");
			adapter.setListMode(activity.viewAsList);
			fileList.setAdapter(adapter); //rebind for the new layout
			adapter.clearViewHolders();
			adapter.notifyDataSetChanged();
		}else if(id == R.id.list){
			activity.setViewAsList(true);
			FileHelper.setupLayout(context,fileList,"list");
			adapter.setListMode(activity.viewAsList);
			fileList.setAdapter(adapter); //rebind for the new layout
			adapter.clearViewHolders();
			adapter.notifyDataSetChanged();
		}else if(id == R.id.settings){
			activity.openSettings();
		}else if(id == R.id.exit){
			activity.finish();
		}
		return super.onOptionsItemSelected(item);
	}
}

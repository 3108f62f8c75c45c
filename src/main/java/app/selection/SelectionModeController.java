/*
 * Runs a contextual action mode for picking several entries in a file list, with the adapter
 * holding which positions are selected. Each tap starts the mode if needed and toggles one
 * position. After each change the title shows the count, rename is enabled only for a single item,
 * and share is disabled while any directory is selected. The inner callback shows the bottom bar
 * and hides the activity's paste buttons while the mode runs, and clears the selection and hides
 * the bar when it ends. Sharing turns selected paths into content URIs sent through one chooser.
 */
package app.selection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import app.explorer.ui.FileListAdapter;
import fm.file.manager.MainActivity;
import fm.file.manager.R;
import app.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectionModeController {

    private final Context context;
    private final MainActivity activity;
    private final FileListAdapter selection;
    private final ActionCallback callback;
    private final LinearLayout bottomBar;
    private androidx.appcompat.view.ActionMode actionMode;
    /**
     * Kept in a field so onPrepareActionMode can reapply the share state whenever the menu is
     * prepared again after invalidate().
     */
    private boolean shareEnabled;
    /**
     * Set in onPrepareActionMode rather than at start, so it becomes true only once the mode's
     * menu has been prepared, and false again on destroy.
     */
    private boolean active;

    public SelectionModeController(
            MainActivity activity,
            FileListAdapter selection,
            LinearLayout bottomBar
    ) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.selection = selection;
        this.bottomBar = bottomBar;
        this.shareEnabled = false;
        this.callback = new ActionCallback();
    }

    public void startSelection(int position) {
        // Only the first tap opens the mode; later taps reuse it and just toggle their position.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(callback);
        }
        updateSelection(position);
    }

    // Selects everything unless everything is already selected, in which case the selection is cleared.
    private void toggleSelectAll() {

        if (selection.getSelectedCount()
                < selection.getItemCount()) {
            selection.selectAll();
        } else {
            selection.clearSelection();
        }

        int count = selection.getSelectedCount();

        // Ending the mode goes through onDestroyActionMode, which also resets the field and hides
        // the bottom bar; for example with 5 of 5 selected, the toggle clears all, count is 0 and
        // the mode closes.
        if (count == 0) {
            finish();
        } else {
            actionMode.setTitle(
                    activity.getString(
                            R.string.items_selected,
                            count
                    )
            );
            // Asks the framework to prepare the menu again, which reapplies the share state to the
            // menu item.
            actionMode.invalidate();
            updateButtons(count);
        }
    }

    private void updateSelection(int position) {
        selection.toggleSelection(position);
        int count = selection.getSelectedCount();
        if (count != 0) {
            actionMode.setTitle(activity.getString(R.string.items_selected, count));
            actionMode.invalidate();
            updateButtons(count);
        } else {
            // Deselecting the last item closes the mode; the field is nulled so the next
            // startSelection opens a fresh one.
            actionMode.finish();
            actionMode = null;
        }
    }

    private void updateButtons(int count) {
        Button btn_rename = bottomBar.findViewById(R.id.btn_rename);
        // For example a count of 2 leaves rename disabled and drawn at half opacity.
        btn_rename.setEnabled(count == 1);
        btn_rename.setAlpha(count == 1 ? 1 : .5f);
        // Directories cannot be shared, so sharing is disabled once one is selected.
        boolean hasFolder = false;
        for (FileItem item : selection.getSelectedItems()) {
            if (item.isDirectory()) {
                hasFolder = true;
                break;
            }
        }
        shareEnabled = !hasFolder;
        MenuItem share = actionMode.getMenu().findItem(R.id.share);
        share.setEnabled(shareEnabled);
        // Icon alpha runs 0 to 255, so 50 draws a disabled share icon faintly.
        share.getIcon().setAlpha(shareEnabled ? 255 : 50);
    }

    public void finish() {
        // Nothing to close when no mode is open; otherwise closing triggers onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public boolean isActive() {
        return active;
    }

    private class ActionCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(
                androidx.appcompat.view.ActionMode mode,
                Menu menu
        ) {
            mode.getMenuInflater().inflate(
                    R.menu.menu_action_mode,
                    menu
            );
            return true;
        }

        @Override
        public boolean onPrepareActionMode(
                androidx.appcompat.view.ActionMode mode,
                Menu menu
        ) {
            menu.findItem(R.id.share).setEnabled(shareEnabled);
            bottomBar.setVisibility(View.VISIBLE);
            activity.pasteButtons.setVisibility(View.GONE);
            active = true;
            return false;
        }

        @Override
        public void onDestroyActionMode(
                androidx.appcompat.view.ActionMode mode
        ) {
            // Runs however the mode closes, including the back key or the close button, so the
            // adapter keeps no selection once the bar is gone.
            selection.clearSelection();
            actionMode = null;
            bottomBar.setVisibility(View.GONE);
            active = false;
        }

        @Override
        public boolean onActionItemClicked(
                androidx.appcompat.view.ActionMode mode, MenuItem item
        ) {

            int id = item.getItemId();

            if (id == R.id.action_select_all) {
                toggleSelectAll();
                return true;
            }
            if (id == R.id.share) {
                List<FileItem> selectedFiles = selection.getSelectedItems();
                ArrayList<Uri> uris = new ArrayList<>();
                for (FileItem selectedFile : selectedFiles) {
                    File file = new File(selectedFile.getPath());
                    // The authority string must match a provider the app declares; FileProvider
                    // throws IllegalArgumentException for a file outside its configured paths.
                    Uri contentUri = FileProvider.getUriForFile(context, "fm.file.manager.provider", file);
                    uris.add(contentUri);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // A wildcard type is used because the selection can mix files of different kinds.
                shareIntent.setType("*/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                activity.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.title_share_file)));
                return true;
            }
            // Returning false leaves any other menu id unhandled here.
            return false;
        }
    }

}

/*
 * Builds a non-cancelable properties dialog for the adapter's current selection. With one selected
 * item, a single-item layout shows its name, path, modification time and permissions. A file shows
 * its size text directly, while a directory, or a selection of two or more items, starts a
 * FolderSizeTask that fills in the size, progress bar and contains views asynchronously. The task
 * is kept in a field so the OK button can cancel it. show needs a non-empty selection, since with
 * none the constructor returns before dialog is assigned.
 */
package app.filedialogs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.explorer.ui.FileListAdapter;
import app.filetask.FolderSizeTask;

import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.model.FileItem;

public class PropertiesDialog {

    private FolderSizeTask sizeTask;
    private AlertDialog dialog;

    public PropertiesDialog(MainActivity activity, FileListAdapter adapter, String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_properties);
        // With cancel disabled, back presses and outside taps do not close the dialog, which
        // leaves OK, the button that also stops the size task.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel(true) also interrupts the running worker. A task that has already
                // finished is left untouched.
                if (sizeTask != null && sizeTask.getStatus() != AsyncTask.Status.FINISHED)
                    sizeTask.cancel(true);

                dialog.dismiss();
            }
        });

        DateFormat df = DateFormat.getDateTimeInstance();
        View view;
        List<FileItem> items = adapter.getSelectedItems();
        int size = items.size();
        if (size == 0) return;

        view = activity.getLayoutInflater().inflate(size == 1 ? R.layout.dialog_properties_single : R.layout.dialog_properties_multiple, null);

        if (size == 1) {
            FileItem item = items.get(0);
            TextView nameView = view.findViewById(R.id.name);
            TextView pathView = view.findViewById(R.id.path);
            TextView modifiedView = view.findViewById(R.id.last_modified);
            TextView permissionsView = view.findViewById(R.id.permissions);
            TextView sizeView = view.findViewById(R.id.size);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            TextView contains = view.findViewById(R.id.contains);
            LinearLayout containsWrapper = view.findViewById(R.id.contains_wrapper);

            nameView.setText(item.getName());
            pathView.setText(item.getPath());
            long modified = item.getLastModified();
            // Date reads the value as milliseconds since the epoch, and it is formatted in the
            // default locale's date-time style.
            modifiedView.setText(df.format(new Date(modified)));
            permissionsView.setText(item.getPermissions());
            if (item.isDirectory()) {
                // A directory's size is not known up front, so the task gets the adapter and the
                // three views and fills them in later.
                sizeTask = new FolderSizeTask(activity, adapter, sizeView, progressBar, contains);
                sizeTask.execute();
            } else {
                containsWrapper.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                sizeView.setText(item.getSizeText());
            }
        } else {
            TextView pathView = view.findViewById(R.id.path);
            TextView sizeView = view.findViewById(R.id.size);
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            TextView contains = view.findViewById(R.id.contains);
            // With several items selected, the path view shows the directory passed to the
            // constructor rather than any one item's path.
            pathView.setText(path);
            sizeTask = new FolderSizeTask(activity, adapter, sizeView, progressBar, contains);
            sizeTask.execute();
        }

        builder.setView(view);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}

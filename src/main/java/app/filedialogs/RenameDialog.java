/*
 * Shows a dialog prefilled with an item's current name, and on OK renames the item inside its
 * parent directory. As in show, the click listener replaces the builder's null one only after the
 * dialog is visible, so an error keeps the dialog open. File.renameTo is used when the parent is
 * writable or the device runs Android R or newer. Otherwise the rename goes through a DocumentFile
 * that FileOps looks up. On success in either branch, the old MediaStore entries are removed, the
 * new paths are collected and added, the Callback is told, and the dialog is dismissed.
 */
package app.filedialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.files.FileHelper;
import app.files.FileOps;
import app.files.MediaStoreHelper;

import fm.file.manager.R;

import java.io.File;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import app.model.FileItem;

public class RenameDialog {

    private final AlertDialog dialog;
    private final Context context;
    private final FileItem item;
    private final EditText nameInput;
    private final Callback listener;

    public RenameDialog(Activity activity, FileItem item, Callback listener) {
        this.context = activity;
        this.item = item;
        this.listener = listener;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_rename);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        View view = activity.getLayoutInflater()
                .inflate(R.layout.dialog_rename_item, null);
        String itemName = item.getName();
        ((TextView) view.findViewById(R.id.current_name)).setText(itemName);
        nameInput = view.findViewById(R.id.new_name);
        nameInput.setText(itemName);
        builder.setView(view);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        // getButton returns null before the dialog is shown, so the listener is swapped in only
        // after show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new RenameClickListener());
    }

    public interface Callback {
        void onRenamed(FileItem item, File newFile);

        void onPermissionRequired(String path);
    }

    private class RenameClickListener implements View.OnClickListener {

        /**
         * These initializers run when show creates the listener, so they capture the item's parent
         * and path at that moment.
         */
        private final String parentDirectory = item.getParent();
        private final String oldPath = item.getPath();

        @Override
        public void onClick(View view) {
            try {
                String name = String.valueOf(nameInput.getText()).trim();
                File newFile = new File(parentDirectory + "/" + name);

                // Any existing entry blocks the rename, including the unchanged name that the
                // input is prefilled with. Each failure is thrown so the catch can show its
                // message.
                if (newFile.exists())
                    throw new Exception(context.getString(R.string.error_duplicated_name));

                File oldFile = new File(oldPath);
                File parentFile = oldFile.getParentFile();
                if (parentFile == null)
                    throw new Exception(context.getString(R.string.error_global));

                // Collected before renaming, while the old file still exists at oldPath.
                List<String> oldMediaPaths = MediaStoreHelper.collectPaths(new File(oldPath), true);

                // Not directly writable: rename through a granted DocumentFile
                if (!parentFile.canWrite() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        throw new Exception(context.getString(R.string.error_global));
                    }

                    DocumentFile parent = FileOps.findDocumentFile(context, parentFile.getAbsolutePath());
                    if (parent == null) {
                        listener.onPermissionRequired(parentFile.getAbsolutePath());
                        return;
                    }
                    // The child is found by its old name among the granted parent's children. A
                    // missing child is reported as the generic error.
                    DocumentFile file = parent.findFile(oldFile.getName());
                    if (file == null) {
                        throw new Exception(context.getString(R.string.error_global));
                    }

                    // DocumentFile.renameTo takes a bare display name, not a path.
                    if (!file.renameTo(name)) {
                        throw new Exception(context.getString(R.string.error_global));
                    }

                    MediaStoreHelper.removeFromMediaStore(context, oldMediaPaths);

                    List<String> newMediaPaths = MediaStoreHelper.collectPaths(newFile, true);
                    MediaStoreHelper.addToMediaStore(context, newMediaPaths);

                    listener.onRenamed(item, newFile);
                    dialog.dismiss();
                    return;
                }

                if (!new File(oldPath).renameTo(newFile))
                    throw new Exception(context.getString(R.string.error_global));

                MediaStoreHelper.removeFromMediaStore(context, oldMediaPaths);

                List<String> newMediaPaths = MediaStoreHelper.collectPaths(newFile, true);
                MediaStoreHelper.addToMediaStore(context, newMediaPaths);

                listener.onRenamed(item, newFile);
                dialog.dismiss();
            } catch (Exception ex) {
                // Shows the exception's message. For the duplicate and generic cases, this is the
                // localized string put into the exception above.
                FileHelper.showMessage(context, ex.getMessage());
            }
        }
    }
}

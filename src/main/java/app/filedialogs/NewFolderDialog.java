/*
 * Shows a dialog that asks for a name and creates a folder with that name inside a given
 * directory. The positive button is built without a listener, and show attaches the real one
 * afterwards, so an unsuccessful attempt leaves the dialog open instead of dismissing it.
 * File.mkdir does the work when the parent is writable or the device runs Android R or newer.
 * Otherwise the work goes through a DocumentFile that FileOps finds for the parent, and when none
 * is found the Callback is asked to get permission for that path.
 */
package app.filedialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.files.FileHelper;
import app.files.FileOps;

import fm.file.manager.R;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

public class NewFolderDialog {

    private final Context context;
    private final AlertDialog dialog;
    private final String path;
    private final EditText nameInput;
    private final Callback listener;

    public NewFolderDialog(Activity activity, String path, Callback listener) {
        this.context = activity;
        this.path = path;
        this.listener = listener;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_new_folder);
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        View view = activity.getLayoutInflater()
                .inflate(R.layout.dialog_add_folder, null);
        nameInput = view.findViewById(R.id.folder_name);
        builder.setView(view);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
        // getButton returns null until the dialog has been shown, so the click listener can only
        // be attached after dialog.show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new CreateClickListener());
    }

    public interface Callback {
        void onFolderCreated();
        void onPermissionRequired(String path);
    }

    private class CreateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                String name = nameInput.getText().toString().trim();
                File rootFolder = new File(path);
                // Example: path "/sdcard/Docs" with input "  New " gives "/sdcard/Docs/New" after
                // trim. An empty input gives "/sdcard/Docs/", which File normalizes to the parent
                // itself, so it fails the duplicate check below when the parent exists.
                File newFolder = new File(path + "/" + name);

                if (newFolder.exists()) {
                    FileHelper.showToast(context, R.string.error_duplicated_name);
                    return;
                }

                // Not directly writable: create the folder through a granted DocumentFile
                if (!rootFolder.canWrite() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // The message text is never seen, because the catch below always shows the
                        // generic error toast.
                        throw new Exception(context.getString(R.string.error_global));
                    }

                    DocumentFile file = FileOps.findDocumentFile(context, rootFolder.getAbsolutePath());
                    if (file == null) {
                        listener.onPermissionRequired(rootFolder.getAbsolutePath());
                        return;
                    }
                    // A refused create keeps the dialog open, as a failed mkdir does below.
                    if (file.createDirectory(name) == null)
                        return;
                    listener.onFolderCreated();
                    dialog.dismiss();
                    return;
                }

                // A false mkdir returns without any message and leaves the dialog open for another
                // try.
                if (!newFolder.mkdir())
                    return;

                listener.onFolderCreated();
                dialog.dismiss();
            } catch (Exception ex) {
                FileHelper.showToast(context, R.string.error_global);
            }
        }
    }
}

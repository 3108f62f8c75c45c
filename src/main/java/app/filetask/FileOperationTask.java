/*
 * Runs a copy, move or delete of a list of file items on a background thread and hands the created
 * and removed paths, plus a summary message, to a listener on the UI thread. For each item it
 * chooses between DocumentFile writes through a content resolver and plain java.io.File calls,
 * based on the target volume kind, the item's removable flag and the platform version. When a copy
 * or move target already exists, the worker thread broadcasts a local "ListenerService" intent
 * asking whether to overwrite. It then blocks on this task's monitor until another thread calls
 * setOverrideAnswered(true), with setOverrideAll supplying the decision. The activity is held
 * weakly, and each phase gives up early when it is gone or finishing.
 */
package app.filetask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.files.FileAction;
import app.files.FileHelper;
import app.files.FileOps;
import app.model.FileItem;
import app.model.StorageVolume;
import fm.file.manager.MainActivity;
import fm.file.manager.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * No progress values are published, so the UI hears from a running task only through the overwrite
 * broadcasts and the final listener call.
 */
public class FileOperationTask extends AsyncTask<Void, Void, FileOperationTask.OperationResult> {

    /**
     * Held weakly so a task that outlives its screen does not keep the activity alive; a cleared
     * reference makes the task skip both its work and its callback.
     */
    private final WeakReference<MainActivity> activityRef;
    private final FileAction operation;
    /**
     * Destination folder for COPY and CUT; each item's target is this plus "/" plus the item's
     * name. It is also resolved to a volume at the start of every run, DELETE included.
     */
    private final String targetDir;
    private final List<FileItem> items;
    private final ResultListener listener;

    /**
     * Written by another thread through setOverrideAnswered and read by the worker inside the wait
     * loop, both under this object's lock; the worker stays blocked while it is false.
     */
    private boolean overrideAnswered;
    /**
     * The overwrite decision for the current conflicting item only; it is reset to false before
     * each prompt, so every conflict needs a fresh answer.
     */
    private boolean overrideAll;

    /**
     * Invoked on the UI thread from onPostExecute, and only while the activity is still alive and
     * not finishing.
     */
    public interface ResultListener {
        void onOperationFinished(OperationResult result);
    }

    /**
     * Filled in doInBackground: COPY sets only createdPaths, DELETE only removedPaths and CUT
     * both, so a list that was not set stays null and readers must check for that.
     */
    public static class OperationResult {
        private List<String> createdPaths;
        private List<String> removedPaths;
        private String message;

        public List<String> getCreatedPaths() { return createdPaths; }
        public List<String> getRemovedPaths() { return removedPaths; }
        public String getMessage() { return message; }
        public void setCreatedPaths(List<String> createdPaths) { this.createdPaths = createdPaths; }
        public void setRemovedPaths(List<String> removedPaths) { this.removedPaths = removedPaths; }
        public void setMessage(String message) { this.message = message; }
    }

    /**
     * The items list is kept, not copied, and the loops read it on the background thread, so it
     * should not change while the task runs.
     */
    public FileOperationTask(MainActivity activity, FileAction operation, String targetDir, List<FileItem> items, ResultListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.operation = operation;
        this.targetDir = targetDir;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Branches once on the operation and handles the items in list order. It returns null when the
     * activity is gone at the start, and otherwise a result whose message stays null for any
     * action other than COPY, CUT or DELETE.
     */
    @Override
    protected FileOperationTask.OperationResult doInBackground(Void... voids) {
        OperationResult result = new OperationResult();

        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return null;

        // The volume owning targetDir, together with the platform version, decides whether writes
        // go through DocumentFile or plain files.
        StorageVolume currentVolume = FileHelper.findVolume(activity.volumes, targetDir);
        String message = null;
        if (operation == FileAction.COPY) {
            List<String> copiedPaths = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                String sourcePath = item.getPath();
                String filename = item.getName();
                // Example: targetDir "/x/Music" and name "a.mp3" give "/x/Music/a.mp3".
                String targetPath = targetDir + "/" + filename;

                // Pasting into the folder the item already sits in gives an identical path;
                // skipping it keeps the file from being overwritten with itself.
                if (sourcePath.equals(targetPath))
                    continue;

                // a folder can't be copied into itself, for example: /storage/4B68-D134/Android/data -> /storage/4B68-D134/Android/data/com.termux
                File file = new File(sourcePath);
                // Trace: source "/a/b" with targetDir "/a/b/c" gives target "/a/b/c/b", which
                // starts with "/a/b/" and is skipped. A target such as "/a/bc/b" does not start
                // with "/a/b/", so a sibling whose name merely shares the prefix is still copied.
                if (file.isDirectory() && sourcePath.length() < targetPath.length() && targetPath.startsWith(sourcePath + "/"))
                    continue;

                if (new File(targetPath).exists()) {
                    // Both flags are reset before broadcasting so an answer left from the previous
                    // conflict can neither end this wait nor approve this overwrite.
                    overrideAnswered = false;
                    overrideAll = false;
                    // Answers come back only through setOverrideAll and setOverrideAnswered on
                    // this object, so whatever handles this broadcast needs a reference to the
                    // task.
                    Intent intent = new Intent("ListenerService");
                    intent.putExtra("askOverride", true);
                    intent.putExtra("name", filename);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    // wait until the user has answered the override question
                    synchronized (this) {
                        // The loop ignores spurious wakeups and the notify from setOverrideAll,
                        // which wakes the thread without ending the wait. Interrupts are
                        // swallowed, so only setOverrideAnswered(true) releases it. Because
                        // overrideAll is read right after, it must be set before the answer.
                        while (!overrideAnswered) {
                            try {
                                wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // overrideAnswered is always true here, so overrideAll alone decides; when it
                    // is false the item is skipped and nothing is recorded for it.
                    if (overrideAnswered && overrideAll) {

                        // The document-file route is taken only on API 19 to 29 and only for an SD card
                        // or removable target volume. On other versions and volumes,
                        // plain java.io.File copies are used.
                        if ((currentVolume.isSdCard() || currentVolume.isRemovable()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            if (item.isDirectory()) {
                                // If no document is found for the target folder, the item is
                                // skipped with nothing recorded.
                                DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                                if (targetDocument != null) {
                                    DocumentFile existingDoc = targetDocument.findFile(filename);
                                    if (existingDoc != null) {
                                        // The same-named entry is removed first so the folder copy
                                        // starts from nothing; the result of this delete is not
                                        // checked.
                                        existingDoc.delete();
                                    }

                                    // The helper records what it creates into copiedPaths. Its
                                    // boolean result is ignored in COPY, unlike in CUT, where it
                                    // guards deletion of the source.
                                    FileOps.copyDirectoryToDocuments(sourcePath, targetPath, targetDocument, filename, copiedPaths, activity.getContentResolver());
                                }
                            } else {
                                DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                                if (targetDocument != null) {
                                    try {
                                        DocumentFile existingDoc = targetDocument.findFile(filename);
                                        if (existingDoc != null) {
                                            existingDoc.delete();
                                        }

                                        // A null createFile result is turned into FileNotFoundException so
                                        // it ends in the same catch as a failed openOutputStream;
                                        // the item is then simply not recorded.
                                        DocumentFile newDoc = targetDocument.createFile("application/octet-stream", filename);
                                        if (newDoc != null) {
                                            // The stream is opened on the new document's URI. The
                                            // plain target path string, not the URI, is what gets
                                            // recorded on success.
                                            OutputStream outputStream = activity.getContentResolver().openOutputStream(newDoc.getUri());
                                            if (FileOps.copyFileToStream(sourcePath, outputStream)) {
                                                copiedPaths.add(targetPath);
                                            }
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    } catch (FileNotFoundException e) {

                                    }
                                }
                            }
                        } else if (item.isDirectory()) {
                            // The existing target folder is removed first, as the document-file
                            // route does, since copyDirectory copies nothing onto an existing one.
                            FileOps.deleteRecursive(targetPath, null);
                            FileOps.deleteFile(targetPath);
                            FileOps.copyDirectory(sourcePath, targetPath, copiedPaths);
                        } else {
                            // Single files are recorded only when copyFile reports success; folder
                            // copies record their own paths through the list they receive.
                            if (FileOps.copyFile(sourcePath, targetPath)) {
                                copiedPaths.add(targetPath);
                            }
                        }
                    }
                } else {

                    // Same route choice as in the overwrite branch. The folder copy here deletes
                    // no existing entry first, while the file copy still removes a same-named
                    // document before creating one.
                    if ((currentVolume.isSdCard() || currentVolume.isRemovable()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (item.isDirectory()) {
                            DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                            if (targetDocument != null) {
                                FileOps.copyDirectoryToDocuments(sourcePath, targetPath, targetDocument, filename, copiedPaths, activity.getContentResolver());
                            }
                        } else {
                            DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                            if (targetDocument != null) {
                                try {
                                    DocumentFile existingDoc = targetDocument.findFile(filename);
                                    if (existingDoc != null) {
                                        existingDoc.delete();
                                    }

                                    DocumentFile newDoc = targetDocument.createFile("application/octet-stream", filename);
                                    if (newDoc != null) {
                                        OutputStream outputStream = activity.getContentResolver().openOutputStream(newDoc.getUri());
                                        if (FileOps.copyFileToStream(sourcePath, outputStream)) {
                                            copiedPaths.add(targetPath);
                                        }
                                    } else {
                                        throw new FileNotFoundException("");
                                    }
                                } catch (FileNotFoundException e) {

                                }
                            }
                        }
                    } else if (item.isDirectory()) {
                        FileOps.copyDirectory(sourcePath, targetPath, copiedPaths);
                    } else {
                        if (FileOps.copyFile(sourcePath, targetPath)) {
                            copiedPaths.add(targetPath);
                        }
                    }
                }
            }

            // Only created paths are reported for a copy; removedPaths stays null.
            result.setCreatedPaths(copiedPaths);
            // The message is the same fixed string however many items were actually copied,
            // including none.
            message = activity.getString(R.string.items_copied);

        } else if (operation == FileAction.CUT) {
            // These lists grow independently. A target is recorded when its copy succeeds, and the
            // source only when its removal succeeds afterwards. A folder's source is removed only
            // when all of it was copied.
            List<String> successfulTargetPaths = new ArrayList<>();
            List<String> successfulSourcePaths = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                String sourcePath = item.getPath();
                String filename = item.getName();
                String targetPath = targetDir + "/" + filename;

                // Same self and inside-itself checks as in COPY; a folder moved into its own
                // subtree would otherwise be copied into itself and then deleted.
                if (sourcePath.equals(targetPath))
                    continue;

                // a folder can't be moved into itself, for example: /storage/4B68-D134/Android/data -> /storage/4B68-D134/Android/data/com.termux
                File file = new File(sourcePath);
                if (file.isDirectory() && sourcePath.length() < targetPath.length() && targetPath.startsWith(sourcePath + "/"))
                    continue;

                // Same prompt and blocking wait as in COPY; a declined overwrite leaves both
                // source and target untouched.
                if (new File(targetPath).exists()) {
                    overrideAnswered = false;
                    overrideAll = false;
                    Intent intent = new Intent("ListenerService");
                    intent.putExtra("askOverride", true);
                    intent.putExtra("name", filename);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    // wait until the user has answered the override question
                    synchronized (this) {
                        while (!overrideAnswered) {
                            try {
                                wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    if (overrideAnswered && overrideAll) {

                        if ((currentVolume.isSdCard() || currentVolume.isRemovable()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            if (item.isDirectory()) {
                                DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                                if (targetDocument != null) {
                                    DocumentFile existingDoc = targetDocument.findFile(filename);
                                    if (existingDoc != null) {
                                        existingDoc.delete();
                                    }

                                    // A false return keeps the source in place, so a partial
                                    // folder move never deletes originals. Targets the helper
                                    // already recorded stay in successfulTargetPaths.
                                    if (!FileOps.copyDirectoryToDocuments(sourcePath, targetPath, targetDocument, filename, successfulTargetPaths, activity.getContentResolver()))
                                        continue;
                                    // The item's removable flag, not the target volume, chooses
                                    // how the source is deleted: through the document API for a
                                    // removable item, through plain file calls otherwise.
                                    if (item.isRemovable()) {
                                        DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                        if (sourceDocument != null) {
                                            // Removed children are recorded by the helper; the
                                            // folder's own path is added only when delete returns true.
                                            FileOps.deleteDocumentsRecursive(sourcePath, successfulSourcePaths, sourceDocument);
                                            if (sourceDocument.delete()) {
                                                successfulSourcePaths.add(sourcePath);
                                            }
                                        }
                                    } else {
                                        // Plain route: the contents go first through
                                        // deleteRecursive, then the folder itself, whose path is
                                        // added only when deleteFile returns true.
                                        FileOps.deleteRecursive(sourcePath, successfulSourcePaths);
                                        if (FileOps.deleteFile(sourcePath)) {
                                            successfulSourcePaths.add(sourcePath);
                                        }
                                    }
                                }
                            } else {
                                DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                                if (targetDocument != null) {
                                    try {
                                        DocumentFile existingDoc = targetDocument.findFile(filename);
                                        if (existingDoc != null) {
                                            existingDoc.delete();
                                        }

                                        DocumentFile newDoc = targetDocument.createFile("application/octet-stream", filename);
                                        if (newDoc != null) {
                                            OutputStream outputStream = activity.getContentResolver().openOutputStream(newDoc.getUri());
                                            // The source file is deleted only after
                                            // copyFileToStream returns true, so a failed copy
                                            // leaves the original where it was.
                                            if (FileOps.copyFileToStream(sourcePath, outputStream)) {
                                                successfulTargetPaths.add(targetPath);

                                                if (item.isRemovable()) {
                                                    DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                                    if (sourceDocument != null && sourceDocument.delete()) {
                                                        successfulSourcePaths.add(sourcePath);
                                                    }
                                                } else if (new File(sourcePath).delete()) {
                                                    successfulSourcePaths.add(sourcePath);
                                                }
                                            }
                                        } else {
                                            throw new FileNotFoundException("");
                                        }
                                    } catch (FileNotFoundException e) {

                                    }
                                }
                            }
                        } else if (item.isDirectory()) {
                            // The old target folder is cleared before copying, as COPY does; the
                            // results of both deletions are ignored.
                            FileOps.deleteRecursive(targetPath, null);
                            FileOps.deleteFile(targetPath);
                            if (!FileOps.copyDirectory(sourcePath, targetPath, successfulTargetPaths))
                                continue;
                            // Even when the target was written with plain files, a removable
                            // source is still deleted through the document API on API 19 to 29,
                            // since the source's volume can differ from the target's.
                            if (item.isRemovable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                if (sourceDocument != null) {
                                    FileOps.deleteDocumentsRecursive(sourcePath, successfulSourcePaths, sourceDocument);
                                    if (sourceDocument.delete()) {
                                        successfulSourcePaths.add(sourcePath);
                                    }
                                }
                            } else {
                                FileOps.deleteRecursive(sourcePath, successfulSourcePaths);
                                if (FileOps.deleteFile(sourcePath)) {
                                    successfulSourcePaths.add(sourcePath);
                                }
                            }
                        } else {
                            // As with documents, the source is removed only after its copy
                            // succeeded; a failed source delete leaves the path only in the target
                            // list.
                            if (FileOps.copyFile(sourcePath, targetPath)) {
                                successfulTargetPaths.add(targetPath);

                                if (item.isRemovable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                    if (sourceDocument != null && sourceDocument.delete()) {
                                        successfulSourcePaths.add(sourcePath);
                                    }
                                } else if (new File(sourcePath).delete()) {
                                    successfulSourcePaths.add(sourcePath);
                                }
                            }
                        }
                    }
                } else {

                    // Repeats the overwrite branch without clearing an existing folder target
                    // first.
                    if ((currentVolume.isSdCard() || currentVolume.isRemovable()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (item.isDirectory()) {
                            DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                            if (targetDocument != null) {
                                if (!FileOps.copyDirectoryToDocuments(sourcePath, targetPath, targetDocument, filename, successfulTargetPaths, activity.getContentResolver()))
                                    continue;
                                if (item.isRemovable()) {
                                    DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                    if (sourceDocument != null) {
                                        FileOps.deleteDocumentsRecursive(sourcePath, successfulSourcePaths, sourceDocument);
                                        if (sourceDocument.delete()) {
                                            successfulSourcePaths.add(sourcePath);
                                        }
                                    }
                                } else {
                                    FileOps.deleteRecursive(sourcePath, successfulSourcePaths);
                                    if (FileOps.deleteFile(sourcePath)) {
                                        successfulSourcePaths.add(sourcePath);
                                    }
                                }
                            }
                        } else {
                            DocumentFile targetDocument = FileOps.findDocumentFile(activity, targetDir);
                            if (targetDocument != null) {
                                try {
                                    DocumentFile existingDoc = targetDocument.findFile(filename);
                                    if (existingDoc != null) {
                                        existingDoc.delete();
                                    }

                                    DocumentFile newDoc = targetDocument.createFile("application/octet-stream", filename);
                                    if (newDoc != null) {
                                        OutputStream outputStream = activity.getContentResolver().openOutputStream(newDoc.getUri());
                                        if (FileOps.copyFileToStream(sourcePath, outputStream)) {
                                            successfulTargetPaths.add(targetPath);

                                            if (item.isRemovable()) {
                                                DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                                if (sourceDocument != null && sourceDocument.delete()) {
                                                    successfulSourcePaths.add(sourcePath);
                                                }
                                            } else if (new File(sourcePath).delete()) {
                                                successfulSourcePaths.add(sourcePath);
                                            }
                                        }
                                    } else {
                                        throw new FileNotFoundException("");
                                    }
                                } catch (FileNotFoundException e) {

                                }
                            }
                        }
                    } else if (item.isDirectory()) {
                        // A false folder copy skips source removal, keeping the original intact.
                        if (!FileOps.copyDirectory(sourcePath, targetPath, successfulTargetPaths))
                            continue;
                        if (item.isRemovable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                            if (sourceDocument != null) {
                                FileOps.deleteDocumentsRecursive(sourcePath, successfulSourcePaths, sourceDocument);
                                if (sourceDocument.delete()) {
                                    successfulSourcePaths.add(sourcePath);
                                }
                            }
                        } else {
                            FileOps.deleteRecursive(sourcePath, successfulSourcePaths);
                            if (FileOps.deleteFile(sourcePath)) {
                                successfulSourcePaths.add(sourcePath);
                            }
                        }
                    } else {
                        if (FileOps.copyFile(sourcePath, targetPath)) {
                            successfulTargetPaths.add(targetPath);

                            if (item.isRemovable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                DocumentFile sourceDocument = FileOps.findDocumentFile(activity, sourcePath);
                                if (sourceDocument != null && sourceDocument.delete()) {
                                    successfulSourcePaths.add(sourcePath);
                                }
                            } else if (new File(sourcePath).delete()) {
                                successfulSourcePaths.add(sourcePath);
                            }
                        }
                    }
                }
            }

            // The two lists can differ in length. A copied file whose source delete failed appears
            // only among the created paths, so the original remains next to its copy.
            result.setRemovedPaths(successfulSourcePaths);
            result.setCreatedPaths(successfulTargetPaths);
            message = activity.getString(R.string.items_moved);

        } else if (operation == FileAction.DELETE) {
            // Receives whatever the recursive helpers record, plus each top-level path that was
            // deleted, so its size can exceed deletedCount.
            List<String> successfulPaths = new ArrayList<>();
            // Counts top-level items only. Example: deleting 4 items where 1 fails gives 3, and
            // the message is built from 3 and 4.
            int deletedCount = 0;
            int listSize = items.size();
            for (int i = 0; i < listSize; i++) {
                FileItem item = items.get(i);
                String sourcePath = item.getPath();
                File file = new File(sourcePath);

                boolean successfulDelete = false;
                // For DELETE, the route depends only on the item's removable flag and the platform
                // version; the volume found for targetDir plays no part.
                if (item.isRemovable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    if (file.isDirectory()) {
                        DocumentFile targetDocument = FileOps.findDocumentFile(activity, sourcePath);
                        if (targetDocument != null) {
                            FileOps.deleteDocumentsRecursive(sourcePath, successfulPaths, targetDocument);
                            // Contents are removed first, then the folder document. Only the
                            // folder's own delete result decides whether the item counts.
                            successfulDelete = targetDocument.delete();
                        }
                    } else {
                        DocumentFile targetDocument = FileOps.findDocumentFile(activity, sourcePath);
                        if (targetDocument != null) {
                            successfulDelete = targetDocument.delete();
                        }
                    }
                } else if (file.isDirectory()) {
                    // The contents go first, since the folder entry itself is removed by
                    // deleteFile afterwards.
                    FileOps.deleteRecursive(sourcePath, successfulPaths);
                    successfulDelete = FileOps.deleteFile(sourcePath);
                } else {
                    // File.delete returns false on failure rather than throwing, so a failed item
                    // simply goes uncounted.
                    successfulDelete = file.delete();
                }

                // A folder whose own delete failed is not counted, yet any children the helper
                // recorded stay in successfulPaths.
                if (successfulDelete) {
                    successfulPaths.add(sourcePath);
                    deletedCount++;
                }
            }

            result.setRemovedPaths(successfulPaths);
            message = activity.getString(R.string.items_deleted, deletedCount, listSize);
        }

        // The message stays null when the operation is not one of the three handled actions.
        result.setMessage(message);
        return result;
    }

    /**
     * Runs on the UI thread. The result is null when the background step gave up at the start, and
     * it is dropped without calling the listener if the activity has since gone or is finishing.
     */
    @Override
    protected void onPostExecute(OperationResult result) {
        super.onPostExecute(result);

        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        listener.onOperationFinished(result);
    }

    /**
     * Called from another thread to release the blocked worker. Passing true ends the wait, while
     * false only wakes it to wait again. A single notify suffices because doInBackground is this
     * class's only waiter.
     */
    public void setOverrideAnswered(boolean overrideAnswered) {
        synchronized (this) {
            this.overrideAnswered = overrideAnswered;
            notify();
        }
    }

    /**
     * Stores the decision and wakes the worker, which goes back to waiting until overrideAnswered
     * becomes true, so calling this first has the decision in place when the wait ends.
     */
    public void setOverrideAll(boolean overrideAll) {
        synchronized (this) {
            this.overrideAll = overrideAll;
            notify();
        }
    }

    /**
     * Resets both flags on the UI thread before the background step starts; on an early return
     * they keep their default of false.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        overrideAnswered = false;
        overrideAll = false;
    }

}

/*
 * Totals the size, file count and folder count of the adapter's selected items on a background
 * thread, then shows them in two text views and hides the progress bar. Files add their own
 * reported size directly, while folders are walked by FileOps.calculateSize, which receives this
 * task and the running totals. The totals array is published after every item, and reportProgress
 * lets code holding the task publish it mid-walk.
 */
package app.filetask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.explorer.ui.FileListAdapter;
import app.files.FileHelper;
import app.files.FileOps;
import app.model.FileItem;
import fm.file.manager.MainActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress values are the three-element totals array; the result map carries the final array under
 * "obj".
 */
public class FolderSizeTask extends AsyncTask<Void, long[], Map<String, Object>> {
    private final WeakReference<MainActivity> activityRef;
    private final FileListAdapter adapter;
    private final TextView sizeText;
    private final ProgressBar progressBar;
    private final TextView countText;

    public FolderSizeTask(MainActivity activity,
                          FileListAdapter adapter,
                          TextView sizeText,
                          ProgressBar progressBar,
                          TextView countText) {
        this.activityRef = new WeakReference<>(activity);
        this.sizeText = sizeText;
        this.progressBar = progressBar;
        this.countText = countText;
        this.adapter = adapter;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... voids) {

        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return null;

        Map<String, Object> resultMap = new HashMap<>();
        // [0] = total size, [1] = file count, [2] = folder count
        long[] result = new long[]{0, 0, 0};
        List<FileItem> list = adapter.getSelectedItems();
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            // A cancelled task stops before the next item. AsyncTask then calls onCancelled
            // instead of onPostExecute, so the progress bar is left visible.
            if (isCancelled())
                break;

            FileItem item = list.get(i);
            if (item.isDirectory()) {
                File file = new File(item.getPath());
                // The returned array replaces result, so later items and the final map use
                // whatever array the helper hands back.
                result = FileOps.calculateSize(this, file, result);
            } else {
                result[0] += item.getSizeBytes();
                result[1]++;
            }
            // The array itself is published, not a copy, so the UI may already show totals from
            // later items.
            publishProgress(result);
        }

        resultMap.put("obj", result);
        return resultMap;
    }

    @Override
    protected void onPostExecute(Map<String, Object> resultMap) {
        super.onPostExecute(resultMap);

        MainActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            return;

        long[] result = (long[]) resultMap.get("obj");
        if (result == null || result.length != 3)
            return;

        // Example: {2048, 12, 3} shows "12 Files, 3 Folders", with the size text being whatever
        // formatSize makes of 2048.
        String totals = String.format("%s Files, %s Folders", result[1], result[2]);
        countText.setText(totals);
        sizeText.setText(FileHelper.formatSize(result[0]));
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onProgressUpdate(long[]... result) {

        long[] res = result[0];
        String totals = String.format("%s Files, %s Folders", res[1], res[2]);
        countText.setText(totals);
        sizeText.setText(FileHelper.formatSize(res[0]));
    }

    /**
     * Exposes the protected publishProgress so code outside the task, given this object, can post
     * interim totals.
     */
    public void reportProgress(long[] result) {
        publishProgress(result);
    }
}

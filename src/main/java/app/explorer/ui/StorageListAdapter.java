/*
 * Shows each storage volume as a row with an icon and a name chosen by the volume's kind, plus a
 * bar and text for how much of it is used. Row clicks go, with the adapter position, to a listener
 * that the host sets.
 */
package app.explorer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fm.file.manager.R;

import java.util.List;

import app.model.StorageVolume;
import app.files.FileHelper;

public class StorageListAdapter extends RecyclerView.Adapter<StorageListAdapter.StorageViewHolder> {
    private final Context context;
    private final List<StorageVolume> storages;
    private StorageItemClickListener listener;
    private final LayoutInflater inflater;

    public StorageListAdapter(Context context, List<StorageVolume> storages) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.storages = storages;
    }

    public void setOnItemClickListener(StorageItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return storages.size();
    }

    @Override
    public void onBindViewHolder(StorageViewHolder holder, int position) {
        StorageVolume sv = storages.get(position);
        // Checks primary first, then SD card, then USB, so a volume that reports more than one
        // kind takes the first match. A volume that matches none gets no icon or name set here.
        if (sv.isPrimary()) {
            holder.iconView.setImageResource(R.drawable.ic_storage_internal);
            holder.typeView.setText(R.string.internal_storage);
        } else if (sv.isSdCard()) {
            holder.iconView.setImageResource(R.drawable.ic_storage_sd);
            holder.typeView.setText(R.string.sdcard);
        } else if (sv.isUsb()) {
            holder.iconView.setImageResource(R.drawable.ic_storage_usb);
            // A USB volume shows its own label when that label is non-null and non-empty, and
            // otherwise the generic USB string.
            if (sv.getLabel() != null && sv.getLabel().length() > 0) {
                holder.typeView.setText(sv.getLabel());
            } else {
                holder.typeView.setText(R.string.usb_storage);
            }
        }

        // The used share is the complement of the free share: with 30 percent free, the bar and
        // the text both show 70.
        int usedSpacePercentage = 100 - sv.getFreePercentage();
        holder.progressBar.setProgress(usedSpacePercentage);
        holder.progressText.setText(context.getString(R.string.percentage, usedSpacePercentage));

        // Used bytes are total minus free. A 64 GB volume with 16 GB free formats 48 GB used
        // against 64 GB total.
        String size = FileHelper.formatSize(sv.getTotalSize() - sv.getFreeSize());
        String totalSize = FileHelper.formatSize(sv.getTotalSize());
        holder.usageView.setText(context.getString(R.string.disk_usage_text, size, totalSize));
    }

    @Override
    public StorageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.storage_item, parent, false);
        return new StorageViewHolder(view);
    }

    public interface StorageItemClickListener {
        void onItemClick(View view, int position);
    }

    public class StorageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        ProgressBar progressBar;
        TextView progressText;
        TextView typeView;
        TextView usageView;

        StorageViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.icon);
            progressBar = view.findViewById(R.id.progress_bar);
            progressText = view.findViewById(R.id.progress_text);
            typeView = view.findViewById(R.id.type);
            usageView = view.findViewById(R.id.usage_stat);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The listener gets the holder's current adapter position, which can differ from
                // the position it was bound at.
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}

/*
 * Binds a list of FileItem entries to rows in either a list or a grid layout and keeps a
 * multi-selection over them. Selection is stored as a set of adapter positions. Each bound holder
 * is remembered by its position, so select, toggle and clear can flip the activated state of
 * visible rows directly instead of rebinding them. Clicks and long clicks on a row go, with the
 * row's adapter position, to one listener that the host sets.
 */
package app.explorer.ui;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import fm.file.manager.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.FileItem;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private final DateFormat dateFormat;
    private final Context context;
    private final List<FileItem> items;
    private final LayoutInflater inflater;
    /**
     * Holds only selected positions, as true entries. Unselected ones are deleted rather than set
     * to false, so its size is the selection count. Its keys stay in ascending order.
     */
    private final SparseBooleanArray selectedPositions;
    private FileItemClickListener listener;
    /**
     * The last holder bound at each position, written in onBindViewHolder, so selection methods
     * can update rows on screen without a rebind.
     */
    private final SparseArray<FileViewHolder> viewHolders;
    /**
     * Read when holders are created, so it decides both the inflated layout and whether a date
     * view is looked up.
     */
    private boolean listMode;

    public interface FileItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    public FileListAdapter(Context context, List<FileItem> items, boolean listMode) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.listMode = listMode;
        this.selectedPositions = new SparseBooleanArray();
        this.viewHolders = new SparseArray<>();
        dateFormat = DateFormat.getDateInstance();
    }

    public void clearSelection() {
        // Deactivates each selected row that has a remembered holder before emptying the set. The
        // size is read on each pass but does not change until the clear after the loop.
        for (int i = 0; i < getSelectedCount(); i++) {
            int position = selectedPositions.keyAt(i);
            FileViewHolder vh = viewHolders.get(position);
            if (vh != null) {
                vh.itemView.setActivated(false);
            }
        }
        selectedPositions.clear();
    }

    public void clearViewHolders() {
        viewHolders.clear();
    }

    public FileItem getFirstSelectedItem() {
        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            // Keys are sorted, so this is the lowest selected position, not the first one picked.
            // With positions 5 and 2 selected, the item at 2 is returned.
            int firstPosition = selectedPositions.keyAt(0);
            return items.get(firstPosition);
        }
        return null;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public List<FileItem> getSelectedItems() {
        List<FileItem> data = new ArrayList<>();
        int size = selectedPositions.size();
        for (int i = 0; i < size; i++) {
            int key = selectedPositions.keyAt(i);
            FileItem fileItem = items.get(key);
            data.add(fileItem);
        }
        return data;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileItem item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.sizeView.setText(item.getSizeText());

        // Only list-mode holders look up the date view, so in grid mode it stays null and the date
        // is skipped.
        if (holder.dateView != null) {
            long lastMod = item.getLastModified();
            Date modifiedDate = new Date(lastMod);
            holder.dateView.setText(dateFormat.format(modifiedDate));
        }

        // The type code selects the icon; videos and images get a thumbnail
        switch (item.getTypeCode()) {
            case "1":
                if (item.isSymbolicLink()) {
                    holder.iconView.setImageResource(R.drawable.ic_type_sym_link);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_type_folder);
                }
                break;
            case "2":
                holder.iconView.setImageResource(R.drawable.ic_type_file);
                break;
            case "3":
                holder.iconView.setImageResource(R.drawable.ic_type_txt);
                break;
            case "4":
                holder.iconView.setImageResource(R.drawable.ic_type_pdf);
                break;
            case "5":
                holder.iconView.setImageResource(R.drawable.ic_type_apk);
                break;
            case "6":
                holder.iconView.setImageResource(R.drawable.ic_type_music);
                break;
            case "7":
                holder.iconView.setImageResource(R.drawable.ic_type_zip);
                break;
            case "8":
                // Glide loads a thumbnail from the file path asynchronously. It shows the video
                // icon while loading and again if loading fails.
                Glide.with(context).load(item.getPath())
                        .placeholder(R.drawable.ic_type_video)
                        .error(R.drawable.ic_type_video)
                        .into(holder.iconView);
                break;
            case "9":
                holder.iconView.setImageResource(R.drawable.ic_type_word);
                break;
            case "10":
                holder.iconView.setImageResource(R.drawable.ic_type_excel);
                break;
            case "11":
                holder.iconView.setImageResource(R.drawable.ic_type_pp);
                break;
            case "12":
                Glide.with(context).load(item.getPath())
                        .placeholder(R.drawable.ic_type_image)
                        .error(R.drawable.ic_type_image)
                        .into(holder.iconView);
                break;
        }

        // Holders are reused across positions, so activation is reset on every bind from the
        // stored selection.
        holder.itemView.setActivated(selectedPositions.get(position, false));

        // Alpha is set on both branches for the same reason: otherwise a reused holder could keep
        // a hidden item's half-transparent look.
        if(item.isHidden()) {
            holder.itemView.setAlpha(0.5f);
        } else {
            holder.itemView.setAlpha(1f);
        }

        viewHolders.put(position, holder);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(listMode ? R.layout.explorer_item_list : R.layout.explorer_item_grid, parent, false);
        return new FileViewHolder(view);
    }


    /**
     * Marks every position from 0 to getItemCount() - 1 and activates the rows that have
     * remembered holders. Rows bound later get the state in onBindViewHolder.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selectedPositions.put(i, true);
            FileViewHolder vh = viewHolders.get(i);
            if (vh != null) {
                vh.itemView.setActivated(true);
            }
        }
    }

    public void setOnItemClickListener(FileItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only holders created after the call, because existing ones keep the layout they were
     * inflated with.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * Removes the position if it is selected and adds it otherwise, then sets the remembered row's
     * activated state to match.
     */
    public void toggleSelection(int position) {
        boolean checked;
        FileViewHolder vh = viewHolders.get(position);
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
            checked = false;
        } else {
            selectedPositions.put(position, true);
            checked = true;
        }
        vh.itemView.setActivated(checked);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empties the very list passed to the constructor, because the adapter keeps that reference.
     * It also empties the selection and the remembered holders.
     */
    public void clear() {
        items.clear();
        selectedPositions.clear();
        viewHolders.clear();
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView iconView;
        TextView dateView;
        TextView nameView;
        TextView sizeView;

        FileViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.file_icon);
            nameView = view.findViewById(R.id.file_name);
            sizeView = view.findViewById(R.id.file_size);
            if (listMode) {
                dateView = view.findViewById(R.id.last_modified);
            }
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is passed straight through, so a listener can receive
            // RecyclerView.NO_POSITION for a row that is being removed.
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                return listener.onItemLongClick(view, getAdapterPosition());
            }
            return false;
        }
    }
}

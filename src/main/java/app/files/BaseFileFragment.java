package app.files;

import androidx.fragment.app.Fragment;

/**
 * Operations a host uses to drive any file-browsing fragment: selection, search, view mode,
 * sorting and refresh.
 */
public abstract class BaseFileFragment extends Fragment {
    public abstract boolean isSelectionMode();
    public abstract void clearSelection();
    public abstract void selectAll();
    public abstract void openSearch();
    public abstract void setViewMode(int mode);
    public abstract BrowseKind getVolumeComparator();
    public abstract FileCategory getSelectedVolume();
    public abstract String getCurrentPath();
    public abstract String getTitle();
    public abstract int getSortMode();
    public abstract void refreshList();
}

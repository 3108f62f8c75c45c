package app.files;

import androidx.fragment.app.Fragment;

/**
 * Operations a host uses to drive any tab's fragment: paste, back, selection, sorting, tab id,
 * kind, category, path, title and refresh.
 */
public abstract class BaseFileFragment extends Fragment {
    public abstract boolean canPaste();
    public abstract void goBack();
    public abstract void applySortOrder();
    public abstract void exitSelectionMode();
    public abstract void setTabId(int tabId);
    public abstract BrowseKind getBrowseKind();
    public abstract FileCategory getCategory();
    public abstract String getCurrentPath();
    public abstract String getTitle();
    public abstract int getTabId();
    public abstract void refreshList();
}

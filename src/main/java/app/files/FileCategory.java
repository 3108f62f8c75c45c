package app.files;

/**
 * Media categories listed from the media index; the label is the tab title and breadcrumb text.
 */
public enum FileCategory {
    MUSIC("Music"), PLAYLIST("Playlist"), VIDEO("Video"), IMAGE("Image"), DOCUMENT("Document");

    private final String label;

    FileCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}

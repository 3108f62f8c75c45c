package app.files;

/**
 * What a tab browses: the home screen, a folder, a media category or the file server.
 */
public enum BrowseKind {
    HOME, LOCAL, CATEGORY, FILE_SERVER
}

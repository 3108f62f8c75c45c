package app.files;

/**
 * The pending clipboard action that a paste or delete carries out.
 */
public enum FileAction {
    COPY, CUT, DELETE
}

package app.nativead;

/** The image of a native ad (its icon and images); nothing calls it. */
public abstract class DocumentPaths {
}

/*
 * Carries one listed file or folder as plain mutable fields, each with a getter and setter that
 * store and return the value unchanged. Nothing is derived, validated or kept consistent here, so
 * every value is only what its filler last set, and unset fields keep the Java defaults of null,
 * false or 0.
 */
package app.model;

/**
 * One listed file or folder, as FileOps.buildEntries fills it in.
 */
public class FileItem {
    private int index;
    private String name;
    private boolean hidden;
    private long lastModified;
    private String path;
    /**
     * Stored apart from path, so setPath leaves it as it was; moving or renaming an item means
     * setting both.
     */
    private String parent;
    private String permissions;
    private boolean symbolicLink;
    private boolean removable;
    /**
     * Readable and writable are flags stored at fill time, unlike StorageVolume, which asks the
     * filesystem on every call, so these can go stale if the file's permissions change later.
     */
    private boolean readable;
    private boolean writable;
    private String typeCode;
    private boolean directory;
    /**
     * The text and byte forms of the size are set independently; setting one leaves the other
     * untouched, so the two stay in step only if both are set together.
     */
    private String sizeText;
    private long sizeBytes;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The parent folder's path.
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public boolean isSymbolicLink() {
        return symbolicLink;
    }

    public void setSymbolicLink(boolean symbolicLink) {
        this.symbolicLink = symbolicLink;
    }

    /**
     * True when the item lies on removable storage (SD card or USB).
     */
    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean isReadable() {
        return readable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }
}

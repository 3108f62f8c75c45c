/*
 * Describes one storage volume. Its label, path, kind flags and sizes are stored as set, while
 * readability and writability are asked of the filesystem on each call and the free percentage is
 * worked out from the two stored sizes.
 */
package app.model;

import java.io.File;

/**
 * One mounted storage volume, as HomeFragment and FileHelper.updateSpace fill it in.
 */
public class StorageVolume {
    private String label;
    private String path;
    private boolean primary;
    private boolean removable;
    private boolean sdCard;
    private boolean usb;
    private long totalSize;
    private long freeSize;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The primary volume is the built-in, emulated one.
     */
    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean isSdCard() {
        return sdCard;
    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
    }

    public boolean isUsb() {
        return usb;
    }

    public void setUsb(boolean usb) {
        this.usb = usb;
    }

    public boolean isReadable() {
        // Checked live on each call, so the answer follows the volume's current state; a null path
        // gives false before any File is built.
        return path != null && new File(path).canRead();
    }

    public boolean isWritable() {
        return path != null && new File(path).canWrite();
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }

    /**
     * Free space as a whole percentage of the total; 0 when the total is 0.
     */
    public int getFreePercentage() {
        // Multiplying before dividing keeps the fraction: free 3 of total 8 gives 300 / 8 = 37,
        // where dividing first would give 0. The cast truncates, so 99.9% reads as 99.
        return totalSize == 0 ? 0 : (int) (freeSize * 100 / totalSize);
    }
}

/*
 * Turns directory listings into FileItem rows and carries out the file actions behind them. It
 * copies files and folder trees, either through java.io or into a DocumentFile tree, deletes
 * trees, and finds the writable DocumentFile for a path. It also totals folder sizes and opens a
 * file in an outside app. The copy and delete walkers append each path they handle successfully to
 * a caller-supplied list. Sources are listed through java.io.File even when the destination is a
 * DocumentFile. Opening a file picks a viewer from its extension via FileHelper and falls back to
 * an "open as" dialog.
 */
package app.files;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.filetask.FolderSizeTask;
import app.model.FileItem;
import app.model.StorageVolume;

import fm.file.manager.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileOps {

    /**
     * Appends one FileItem per File in array order. index records the position in files, so it
     * keeps the original listing order even after sortEntries reorders the list.
     */
    public static void buildEntries(File[] files, List<FileItem> entries, List<StorageVolume> storageVolumeItems) {
        int index = 0;
        for (File file : files) {
            String name = file.getName();

            FileItem fileItem = new FileItem();

            fileItem.setIndex(index);
            fileItem.setName(name);
            fileItem.setHidden(file.isHidden());
            fileItem.setLastModified(file.lastModified());
            fileItem.setPath(file.getPath());
            fileItem.setParent(file.getParent());

            index++;

            List<String> permissions = new ArrayList<>();
            if (file.canRead()) permissions.add("read");
            if (file.canWrite()) permissions.add("write");
            if (file.canExecute()) permissions.add("execute");
            // Example: a readable, writable, non-executable file gets "read, write"; one with no
            // access gets the empty string.
            fileItem.setPermissions(permissions.size() > 0 ? TextUtils.join(", ", permissions) : "");

            boolean isLink = false;
            // Any failure while resolving canonical paths marks the item as not a link instead of
            // stopping the whole listing.
            try {
                isLink = FileHelper.isSymbolicLink(file);
            } catch (Exception ignored) {
            }
            fileItem.setSymbolicLink(isLink);

            // The removable, readable and writable flags come from the volume the path falls
            // under, not from the file itself. storageVolumeItems must not be empty, since
            // findVolume reads its first element.
            StorageVolume volume = FileHelper.findVolume(storageVolumeItems, fileItem.getPath());
            fileItem.setRemovable(volume.isRemovable());
            fileItem.setReadable(volume.isReadable());
            fileItem.setWritable(volume.isWritable());

            if (file.isDirectory()) {
                fileItem.setTypeCode("1");
                fileItem.setDirectory(true);

                // Directories get 0 bytes and a child count as text, such as "3 item". A directory
                // that cannot be listed gives null here and shows "0 item".
                String[] children = file.list();
                int size = children != null ? children.length : 0;
                fileItem.setSizeText(size + " item");
                fileItem.setSizeBytes(0L);
            } else {
                fileItem.setDirectory(false);

                // The extension runs from the last dot of the lowercased name, so "Photo.JPG"
                // gives ".jpg" and "archive.tar.gz" gives ".gz". A name whose only dot is its
                // first character, such as ".nomedia", uses the whole name.
                String ext = "";
                name = name.toLowerCase();
                if (name.lastIndexOf(".") > -1) {
                    ext = name.substring(name.lastIndexOf("."));
                }

                fileItem.setTypeCode(FileHelper.getTypeCode(ext));

                long size = file.length();
                fileItem.setSizeBytes(size);
                fileItem.setSizeText(FileHelper.formatSize(size));

            }
            entries.add(fileItem);
        }
    }

    /**
     * Copies in 1024-byte chunks until read() returns -1. Both streams are closed whatever the
     * outcome, so callers must not reuse them. Any exception yields false.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        try (inputStream; outputStream) {
            byte[] bytes = new byte[1024];
            int read;
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.flush();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The input stream opened here is closed by copyStream; outputStream is closed even when
     * filePath cannot be opened, and then false is returned.
     */
    public static boolean copyFileToStream(String filePath, OutputStream outputStream) {
        try (outputStream) {
            InputStream inputStream = new FileInputStream(filePath);
            return copyStream(inputStream, outputStream);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If the output cannot be opened, the try still closes the input. Otherwise copyStream closes
     * both streams and the try closes the input a second time, which FileInputStream tolerates.
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        try (InputStream in = new FileInputStream(inputPath)) {
            OutputStream out = new FileOutputStream(outputPath);
            return copyStream(in, out);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copying proceeds only when mkdirs() creates outputPath. It returns false when that directory
     * already exists, and then nothing is copied or recorded. Returns true only when outputPath was
     * created and every entry under it copied.
     */
    public static boolean copyDirectory(String inputPath, String outputPath, List<String> copied) {
        File dir = new File(outputPath);
        boolean ok = dir.mkdirs();
        boolean copiedAll = ok;
        if (ok) {
            // copied collects the created directory and every file copied successfully. Pass null
            // to skip tracking. Failed files are skipped, and the result is then false.
            if(copied != null) copied.add(outputPath);

            File sourceDir = new File(inputPath);
            String files[] = sourceDir.list();
            int filesLength = files != null ? files.length : 0;
            for (int i = 0; i < filesLength; i++) {
                // A source directory that cannot be listed yields no entries, so the call still
                // returns true once the target directory was created. Subdirectory results are
                // ANDed in, so a failure at any depth makes the whole result false.
                boolean isDirectory = new File(inputPath + "/" + files[i]).isDirectory();
                if (isDirectory) {
                    copiedAll &= copyDirectory(inputPath + "/" + files[i], outputPath + "/" + files[i], copied);
                } else {
                    ok = copyFile(inputPath + "/" + files[i], outputPath + "/" + files[i]);
                    copiedAll &= ok;
                    if (ok) {
                        if(copied != null) copied.add(outputPath + "/" + files[i]);
                    }
                }
            }
        }
        return copiedAll;
    }

    /**
     * Reads sources from the filesystem. outputPath is used only to build the strings recorded in
     * copied. Nothing is copied or recorded when newFolder.createDirectory(folderName) returns null.
     * Returns true only when the folder was created and every entry under it copied.
     */
    public static boolean copyDirectoryToDocuments(String inputPath, String outputPath, DocumentFile newFolder, String folderName, List<String> copied, ContentResolver contentResolver) {
        DocumentFile dir = newFolder.createDirectory(folderName);
        boolean copiedAll = dir != null;
        if (dir != null) {
            if(copied != null) copied.add(outputPath);

            File sourceDir = new File(inputPath);
            String files[] = sourceDir.list();
            int filesLength = files != null ? files.length : 0;
            for (int i = 0; i < filesLength; i++) {
                boolean isDirectory = new File(inputPath + "/" + files[i]).isDirectory();
                if (isDirectory) {
                    copiedAll &= copyDirectoryToDocuments(inputPath + "/" + files[i], outputPath + "/" + files[i], dir, files[i], copied, contentResolver);
                } else {
                    try {
                        // Each file is created in the new folder with a generic binary MIME type.
                        // A null result from createFile is treated like an output stream that
                        // cannot be opened and counts as a failure.
                        DocumentFile destFile = dir.createFile("application/octet-stream", files[i]);
                        if (destFile == null) throw new FileNotFoundException("");

                        OutputStream outputStream = contentResolver.openOutputStream(destFile.getUri());
                        boolean ok = copyFileToStream(inputPath + "/" + files[i], outputStream);
                        copiedAll &= ok;

                        if(ok) {
                            if(copied != null) copied.add(outputPath + "/" + files[i]);
                        }
                    } catch (FileNotFoundException e) {
                        // Only this file is skipped; the loop goes on with the remaining entries.
                        copiedAll = false;
                    }
                }
            }
        }
        return copiedAll;
    }

    /**
     * Returns File.delete()'s result, which is false for a missing path or a non-empty directory.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Deletes everything under fileOrDirectory but not fileOrDirectory itself; a plain file or a
     * missing path is left untouched. Children are removed depth first, so a subdirectory is
     * emptied before its own delete is tried.
     */
    public static void deleteRecursive(String fileOrDirectory, List<String> removed) {
        File file = new File(fileOrDirectory);

        if (file.exists() && file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                boolean ok;
                for (File file2 : contents) {
                    String absolutePath = file2.getAbsolutePath();
                    // If anything inside could not be deleted, the directory is still not empty,
                    // so its delete returns false and it is not recorded in removed; the contents
                    // that were deleted are still recorded.
                    if (file2.isDirectory()) {
                        deleteRecursive(file2.getAbsolutePath(), removed);
                        ok = deleteFile(file2.getAbsolutePath());
                    } else {
                        ok = file2.delete();
                    }

                    // Only entries whose own delete succeeded are recorded, children before their
                    // parent directory.
                    if (ok) {
                        if(removed != null) removed.add(absolutePath);
                    }
                }
            }
        }
    }

    /**
     * Walks the filesystem listing of fileOrDirectory. Each child is acted on through
     * documentFile.findFile(childName) rather than through java.io.File. Entries with a null counterpart
     * are left alone.
     */
    public static void deleteDocumentsRecursive(String fileOrDirectory, List<String> removed, DocumentFile documentFile) {
        File file = new File(fileOrDirectory);
        if (file.exists() && file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File file2 : contents) {
                    String absolutePath = file2.getAbsolutePath();
                    boolean ok = false;
                    if (file2.isDirectory()) {
                        // The DocumentFile child is matched by the file's name. The recursion
                        // passes that child along, so deeper levels search inside the matching
                        // document directory.
                        DocumentFile dirDocument = documentFile.findFile(file2.getName());
                        if (dirDocument != null) {
                            deleteDocumentsRecursive(file2.getAbsolutePath(), removed, dirDocument);
                            ok = dirDocument.delete();
                        }
                    } else {
                        DocumentFile file2Document = documentFile.findFile(file2.getName());
                        if (file2Document != null) {
                            ok = file2Document.delete();
                        }
                    }

                    if (ok) {
                        if(removed != null) removed.add(absolutePath);
                    }
                }
            }
        }
    }

    /**
     * Looks for a persisted tree grant with both read and write access whose resolved path is a
     * prefix of directory, then walks down by name from the tree root to reach directory. Returns
     * null when no grant matches or any segment along the way is missing.
     */
    public static DocumentFile findDocumentFile(Context context, String directory) {
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> permissions = contentResolver.getPersistedUriPermissions();

        DocumentFile documentFile = null;
        for (int i = 0; i < permissions.size(); i++) {
            Uri uri = permissions.get(i).getUri();
            String uriPath = DocumentPaths.getPath(context, uri);

            if (directory.startsWith(uriPath) && permissions.get(i).isWritePermission() && permissions.get(i).isReadPermission()) {
                if (uriPath.equals(directory)) {
                    documentFile = DocumentFile.fromTreeUri(context, permissions.get(i).getUri());
                } else {
                    // Example: a grant resolving to "/mnt/sd" and the directory
                    // "/mnt/sd/Music/Rock" leave "/Music/Rock". substring(1) drops the leading
                    // slash, and the walk looks up "Music" and then "Rock".
                    String[] paths = directory
                            .substring(uriPath.length())
                            .substring(1)
                            .split("/");

                    documentFile = DocumentFile.fromTreeUri(context, permissions.get(i).getUri());
                    for (String name : paths) {
                        // Once a lookup returns null, the later segments are skipped and null is
                        // the result.
                        if (documentFile != null) {
                            documentFile = documentFile.findFile(name);
                        }
                    }

                }
                // The first matching grant ends the search even when its walk gave null, so later
                // grants are not tried.
                break;
            }
        }

        return documentFile;
    }

    /**
     * Accumulates into sizes in place: index 0 holds total bytes, 1 the file count and 2 the
     * directory count, with the starting path counted when it is a directory. Example: a folder
     * holding files of 10 and 20 bytes yields {30, 2, 1}. The same array is returned, and progress
     * is reported after each file and after each finished child.
     */
    public static long[] calculateSize(FolderSizeTask task, File path, long[] sizes) {
        if (path == null) return sizes;

        if (path.isDirectory()) {
            sizes[2] += 1L;
            File[] files = path.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Cancellation is checked before each child and each file, so a cancelled walk
                    // returns partial totals.
                    if (task.isCancelled()) return sizes;

                    sizes = calculateSize(task, f, sizes);
                    task.reportProgress(sizes);
                }
            }
        } else {
            if (task.isCancelled()) return sizes;

            sizes[0] += path.length();
            sizes[1] += 1L;
            task.reportProgress(sizes);
        }

        return sizes;
    }

    public static void openFile(Activity activity, Context context, String path) {
        String ext = "";
        // The extension is cut from the whole path, so a dot in a directory name with none in the
        // file name gives text like ".d/file". That matches no type and leads to the dialog.
        if (path.lastIndexOf(".") > 0) {
            ext = path.toLowerCase().substring(path.lastIndexOf("."));
        }

        if (FileHelper.isImage(ext)) {
            startViewer(context, path, 0);
        } else if (FileHelper.isAudio(ext)) {
            startViewer(context, path, 1);
        } else if (FileHelper.isVideo(ext)) {
            startViewer(context, path, 2);
        } else if (FileHelper.isPdf(ext)) {
            startViewer(context, path, 3);
        } else if (FileHelper.isHtml(ext)) {
            startViewer(context, path, 4);
        } else if (FileHelper.isText(ext)) {
            startViewer(context, path, 5);
        } else if (FileHelper.isApk(ext)) {
            startViewer(context, path, 6);
        } else {
            // open as `text`, `image`, `audio`, `video` (display viewer chooser dialog)
            AlertDialog.Builder dialog
                    = new AlertDialog.Builder(activity);
            
            dialog.setTitle(R.string.dialog_title_open_as);
            dialog.setItems(new String[]{
                            "Text",
                            "Image",
                            "Audio",
                            "Video",
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Maps dialog rows to startViewer codes: Text to 5, Image to 0, Audio
                            // to 1, Video to 2.
                            switch (which) {
                                case 0:
                                    startViewer(context, path, 5);
                                    break;
                                case 1:
                                    startViewer(context, path, 0);
                                    break;
                                case 2:
                                    startViewer(context, path, 1);
                                    break;
                                case 3:
                                    startViewer(context, path, 2);
                                    break;
                            }
                        }
                    });

            // The positive button carries the cancel label and only dismisses the dialog.
            dialog.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.create()
                    .show();
        }
    }

    /**
     * which selects the MIME type: 0 image, 1 audio, 2 video, 3 PDF, 4 HTML, 5 plain text, 6
     * package install. The intent grants read access to the content URI so the receiving app can
     * open the file. When no app can handle it, a toast names the missing viewer type and the
     * exception goes no further.
     */
    private static void startViewer(Context context, String path, int which) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the provider's configured paths, and that propagates to the caller. The authority string
        // must match the provider declared in the manifest.
        Uri uri = FileProvider.getUriForFile(context, "fm.file.manager.provider", new File(path));
        Intent intent = null;

        switch (which) {
            case 0:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_image_viewer);
                }
                break;

            case 1:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_audio_player);
                }
                break;

            case 2:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_video_player);
                }
                break;

            case 3:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_pdf_viewer);
                }
                break;

            case 4:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "text/html");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_html_viewer);
                }
                break;

            case 5:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "text/plain");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    FileHelper.showToast(context, R.string.error_not_found_text_viewer);
                }
                break;

            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    uri = Uri.parse("file://" + path);

                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // The exception's own message is shown, since this case has no dedicated error
                    // string.
                    FileHelper.showMessage(context, e.getMessage());
                }
                break;
        }
    }
}

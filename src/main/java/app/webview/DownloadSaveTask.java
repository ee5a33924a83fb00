/*
 * Saves a temporary file to a shared folder by one of two routes. Below API 29 it writes into the
 * public directory on disk and asks the media scanner for a content URI. From API 29 it inserts a
 * MediaStore entry and streams the bytes into it. Either route yields a URI or null, and any throw
 * becomes null. A URI adds an entry to the data store's downloadsStore. Then the temporary file is
 * deleted, a success or failure message is shown and ActivityRunnable(3) is posted.
 */
package app.webview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.core.ActivityRef;

// Copies a finished file into the public Documents or Download folder, records
// it in the saved-files list and removes the temporary copy.
public final class DownloadSaveTask implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final String fileName;
    public final String mimeType;

    public DownloadSaveTask(MainActivity activity, String fileName, String mimeType, File file) {
        this.activity = activity;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.file = file;
    }

    @Override
    public final void run() {
        try {
            MainActivity activity = this.activity;
            ActivityRef downloads = activity.getDownloads();
            String fileName = this.fileName;
            String mimeType = this.mimeType;
            File file = this.file;
            MainActivity context = (MainActivity) downloads.activity;
            // The folder setting only picks between two roots: a value starting with Documents
            // selects the Documents directory, and anything else selects Download.
            String folder = context.getSettings().getString("dossier");
            String documents = "Documents";
            boolean inDocuments = folder.startsWith("Documents");
            String publicDirectory;
            if (inDocuments) {
                publicDirectory = Environment.DIRECTORY_DOCUMENTS;
            } else {
                publicDirectory = Environment.DIRECTORY_DOWNLOADS;
            }
            Object outcome = null;
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // On the legacy route the subfolder is created if needed and the file is
                    // placed there directly.
                    File directory = new File(Environment.getExternalStoragePublicDirectory(publicDirectory), "FOLIOVIEW");
                    directory.mkdirs();
                    File target = new File(directory, fileName);
                    int copyNumber = 1;
                    // A taken name is retried as base + " (n)." + substringAfterLast(fileName, "."), with n
                    // counting up from 1 until a free name turns up; when lastIndexOf gives -1, base is the
                    // whole file name.
                    while (target.exists()) {
                        int dotIndex = fileName.lastIndexOf('.');
                        String baseName;
                        if (dotIndex == -1) {
                            baseName = fileName;
                        } else {
                            baseName = fileName.substring(0, dotIndex);
                        }
                        target = new File(directory, baseName + " (" + copyNumber + ")." + kotlin.text.StringsKt.substringAfterLast(fileName, ".", ""));
                        copyNumber++;
                    }
                    kotlin.io.FilesKt.copyTo(file, target, false, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                    kotlin.jvm.internal.Ref.ObjectRef scannedUri = new kotlin.jvm.internal.Ref.ObjectRef();
                    // The scan reports its URI asynchronously. The latch waits at most 10 seconds,
                    // after which whatever MediaScanListener has put in scannedUri.element is taken as
                    // the outcome.
                    CountDownLatch latch = new CountDownLatch(1);
                    MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                            new String[]{mimeType}, new MediaScanListener(scannedUri, latch));
                    latch.await(10L, TimeUnit.SECONDS);
                    outcome = (Uri) scannedUri.element;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", mimeType);
                    values.put("relative_path", publicDirectory + "/FOLIOVIEW");
                    // is_pending 1 keeps the new entry hidden from other apps until the copy
                    // finishes and the flag is cleared below.
                    values.put("is_pending", Integer.valueOf(1));
                    Uri contentUri;
                    // Documents entries go in the general Files collection and Download entries in
                    // the Downloads collection, matching the relative path chosen above.
                    if (inDocuments) {
                        contentUri = MediaStore.Files.getContentUri("external");
                    } else {
                        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    }
                    Uri uri = context.getContentResolver().insert(contentUri, values);
                    outcome = uri;
                    // A null insert leaves outcome null, so nothing is written or recorded.
                    if (uri != null) {
                        OutputStream stream = context.getContentResolver().openOutputStream(uri);
                        if (stream == null) {
                            // Nothing could be written, so the entry is removed and not recorded.
                            context.getContentResolver().delete(uri, null, null);
                            outcome = null;
                        } else {
                            // If copying or closing throws, each stream is passed with the error
                            // to CloseableKt.closeFinally before the rethrow, and the outer catch turns the failure
                            // into a null outcome.
                            try {
                                FileInputStream input = new FileInputStream(file);
                                try {
                                    kotlin.io.ByteStreamsKt.copyTo(input, stream, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                                } catch (Throwable error) {
                                    kotlin.io.CloseableKt.closeFinally(input, error);
                                    throw error;
                                }
                                input.close();
                            } catch (Throwable error) {
                                kotlin.io.CloseableKt.closeFinally(stream, error);
                                throw error;
                            }
                            stream.close();
                            ContentResolver contentResolver = context.getContentResolver();
                            ContentValues doneValues = new ContentValues();
                            doneValues.put("is_pending", Integer.valueOf(0));
                            // Clearing is_pending publishes the entry only after the output stream
                            // has been closed.
                            contentResolver.update(uri, doneValues, null, null);
                        }
                    }
                }
            } catch (Throwable error) {
                // An entry inserted before the failure is removed rather than left pending.
                if (outcome instanceof Uri) context.getContentResolver().delete((Uri) outcome, null, null);
                outcome = kotlin.ResultKt.createFailure(error);
            }
            if (outcome instanceof kotlin.Result.Failure) {
                outcome = null;
            }
            Uri uri = (Uri) outcome;
            String savedUri = null;
            if (uri != null) {
                DataStores dataStore = context.getDataStore();
                // The entry is built before file.delete below, so taille is the size of the
                // temporary copy; dossier records the chosen root plus the app subfolder.
                JSONObject entry = new JSONObject().put("local", true).put("uri", uri.toString()).put("nom", fileName)
                        .put("type", mimeType).put("taille", file.length())
                        .put("dossier", (!inDocuments ? "Download" : documents).concat("/FOLIOVIEW"))
                        .put("date", System.currentTimeMillis());
                dataStore.downloadsStore.add(entry);
                savedUri = uri.toString();
            }
            boolean saved = savedUri != null;
            // The temporary file is deleted on both success and failure.
            file.delete();
            String message;
            if (saved) {
                message = activity.getString(R.string.export_fait, fileName);
            } else {
                message = activity.getString(R.string.enregistrement_echec);
            }
            activity.showMessage(message);
            // ActivityRunnable(3) is posted after the message on both paths.
            activity.mainHandler.post(new ActivityRunnable(3, activity));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Chooses between two exits after an export attempt, keyed only on the written flag it was built
 * with.
 */
package app.webview;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import java.io.File;

// After the document was written: on success let the user pick where to save
// it, otherwise drop the temporary file and report the failure.
public final class DocxExportTask implements Runnable {
    public final File file;
    public final PermissionOrSaveAction launcher;
    public final MainActivity activity;
    public final boolean written;

    public DocxExportTask(boolean written, PermissionOrSaveAction launcher, File file, MainActivity activity) {
        this.written = written;
        this.launcher = launcher;
        this.file = file;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.written) {
            // Only the Word MIME type is passed here; the file is not deleted on this path, since
            // only the failure branch removes it.
            this.launcher.invoke("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            return;
        }
        // The temporary file is removed before the failure message is shown.
        this.file.delete();
        MainActivity activity = this.activity;
        String message = activity.getString(R.string.enregistrement_echec);
        activity.showMessage(message);
    }
}

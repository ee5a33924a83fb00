/*
 * Dialog button callback that runs the wrapped download task, whichever button fired it;
 * DownloadStartListener attaches it as the positive button.
 */
package app.webview;

import android.content.DialogInterface;

public final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final DownloadTask task;

    public DownloadConfirmListener(DownloadTask task) {
        this.task = task;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.task.invoke();
    }
}

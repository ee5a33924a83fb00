/*
 * Hands the result of an asynchronous media scan to a waiting thread by storing the scanned URI in
 * the holder and then releasing the latch.
 */
package app.webview;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Écouteur de fin d'analyse multimédia : conserve l'URI attribuée au
 * fichier et libère le verrou d'attente. */
public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    public final Ref.ObjectRef uriHolder;
    public final CountDownLatch latch;

    public MediaScanListener(Ref.ObjectRef holder, CountDownLatch countDownLatch) {
        this.uriHolder = holder;
        this.latch = countDownLatch;
    }

    @Override // android.media.MediaScannerConnection.OnScanCompletedListener
    public final void onScanCompleted(String str, Uri uri) {
        // The URI is stored before countDown, so a thread woken by the latch sees it. It may be
        // null when the scan assigned none.
        this.uriHolder.element = uri;
        this.latch.countDown();
    }
}

/*
 * Prints a PrintDocumentAdapter into a file as PDF. It lives in android.print because the layout
 * and write result callbacks have package-private constructors.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

import kotlin.jvm.functions.Function1;

/** Impression d'une page (adaptateur d'impression) vers un fichier PDF. */
public final class PdfVersFichier {
    /**
     * Print attributes passed to the adapter's layout step, the same value for every ecrire call
     * on this instance.
     */
    public final PrintAttributes attributes;

    public PdfVersFichier(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /** Mise en page puis écriture de toutes les pages dans [file] ; [fin] reçoit true ou false. */
    public void ecrire(PrintDocumentAdapter adapter, File file, Function1 fin) {
        // Layout is requested with no old attributes, no cancellation signal and no extras;
        // writing starts only from onLayoutFinished, so a failed or cancelled layout never opens
        // the file.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor pfd;
                try {
                    // The file is opened for reading and writing, created if absent and truncated,
                    // so a longer earlier file leaves no trailing bytes.
                    pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    // If opening fails, fin receives false and the adapter is never asked to
                    // write.
                    fin.invoke(false);
                    return;
                }
                // All pages are requested in one write, with a fresh cancellation signal that
                // nothing here cancels.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pfd, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // Each of the three write outcomes closes the descriptor before
                                // fin runs, so it is released before the caller is told the
                                // result.
                                fermer(pfd);
                                fin.invoke(true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                fermer(pfd);
                                fin.invoke(false);
                            }

                            @Override
                            public void onWriteCancelled() {
                                fermer(pfd);
                                fin.invoke(false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                fin.invoke(false);
            }

            @Override
            public void onLayoutCancelled() {
                fin.invoke(false);
            }
        }, null);
    }

    /**
     * Close errors are swallowed so that fin is still invoked afterwards.
     */
    private static void fermer(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (Exception ignored) {
        }
    }
}

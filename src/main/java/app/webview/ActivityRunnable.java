/*
 * Runs one of several activity actions as a Runnable, chosen by kind. The actions close the
 * overlay, open an HTML document picker, refresh state, load the blocking lists from assets, or
 * start a deferred launch. Each run reads or writes fields of the shared MainActivity, so it acts
 * on whatever state the activity holds at that moment.
 */
package app.webview;

import android.content.Intent;
import android.content.res.AssetManager;

import com.veldatix.viewer.MainActivity;
import com.veldatix.viewer.R;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.Unit;
import app.util.IoUtils;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                activity.pendingLock = false;
                activity.resetToBlank();
                return;
            }
            case 1: {
                /* Ouvre le sélecteur de documents HTML. */
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/html");
                Object result;
                try {
                    // Started with request code 8. A throwable from starting it, such as no app
                    // handling the intent, is caught as a Failure and shown as an error.
                    activity.startActivityForResult(intent, 8);
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                if (result instanceof Result.Failure) {
                    String msg = activity.getString(R.string.erreur_ouvrir);
                    activity.showMessage(msg);
                    return;
                }
                return;
            }
            case 2: {
                activity.refreshUi();
                return;
            }
            case 3: {
                activity.refreshUi();
                return;
            }
            case 4: {
                /* Charge les listes de traqueurs et d'hameçonnage ; les erreurs sont ignorées. */
                try {
                    TrackerSet emptyTrackers = TrackerSet.EMPTY;
                    AssetManager trackerAssets = activity.getAssets();
                    // Trackers are wrapped in MediaTypes, while phishing hashes are stored as
                    // read. If the second read throws, trackers are already replaced and
                    // phishingDomains keeps its earlier value.
                    activity.trackers = new MediaTypes(IoUtils.readHashes(trackerAssets, "listes/traqueurs.bin"));
                    AssetManager phishingAssets = activity.getAssets();
                    activity.phishingDomains = IoUtils.readHashes(phishingAssets, "listes/hameconnage.bin");
                    return;
                } catch (Throwable unused) {
                    return;
                }
            }
            default: {
                if (!activity.deferredLaunch) {
                    return;
                }
                // Clearing the flag before reloadCurrent means a later run returns early unless
                // the flag is set again.
                activity.deferredLaunch = false;
                activity.reloadCurrent();
                return;
            }
        }
    }
}

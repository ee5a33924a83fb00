/*
 * Function object whose behaviour depends on kind, with the owning ScriptManager supplying the
 * activity's assets and files directory. With kind 0, the one-argument call loads a named file
 * from the assets modules folder as bytes. Any other kind makes that call write the given text to
 * scripts-perso.json. The no-argument call ignores kind and returns what FilesKt.readText gives for
 * scripts-perso.json, or null when that file is absent.
 */
package app.webview;

import kotlin.Result;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.InputStream;

/*
 * ScriptStore
 * Lit les fichiers des modules et lit ou écrit les scripts utilisateur.
 */
public final class ScriptStore implements Function1, Function0 {
    public final int kind;

    public final ScriptManager owner;

    public ScriptStore(ScriptManager scriptManager, int kind) {
        this.kind = kind;
        this.owner = scriptManager;
    }

    @Override
    public Object invoke() {
        ScriptManager owner = this.owner;
        File file = new File(owner.activity.getFilesDir(), "scripts-perso.json");
        // A missing file yields null, which ScriptRepository.load reads as an empty JSON array.
        if (!file.exists()) {
            file = null;
        }
        if (file != null) {
            return kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8);
        }
        return null;
    }

    @Override
    public Object invoke(Object argument) {
        switch (kind) {
            case 0: {
                // lecture d'un fichier de module dans les assets, null en cas d'échec
                String fileName = (String) argument;
                Object result;
                try {
                    // The name is appended as given, e.g. manifeste.json opens
                    // modules/manifeste.json.
                    InputStream stream = this.owner.activity.getAssets().open("modules/".concat(fileName));
                    try {
                        result = ByteStreamsKt.readBytes(stream);
                    } catch (Throwable e) {
                        // Closes the stream while keeping the original error, then rethrows it to
                        // the outer catch.
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    stream.close();
                } catch (Throwable e) {
                    result = new Result.Failure(e);
                }
                // Any failure to open or read becomes null instead of an exception.
                return (byte[]) (result instanceof Result.Failure ? null : result);
            }
            default: {
                String text = (String) argument;
                ScriptManager owner = this.owner;
                kotlin.io.FilesKt.writeText(new File(owner.activity.getFilesDir(), "scripts-perso.json"), text, kotlin.text.Charsets.UTF_8);
                return Unit.INSTANCE;
            }
        }
    }
}

/*
 * Reports profile installation results through two callback methods. Kind 1 ignores every call, and
 * any other kind writes to the ProfileInstaller log tag. Result codes 6, 7 and 8 go to the error
 * log with err as the throwable; all other codes go to the debug log.
 */
package app.bridge;

import android.util.Log;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Implémentation du callback d'installation de profils.
 */
public final class ProfileInstallerCallback {
    /**
     * Kind 1 silences both callbacks; any other value enables logging.
     */
    public final int kind;

    public ProfileInstallerCallback(int kind) {
        this.kind = kind;
    }

    /** Ajoute le drapeau 0x40 lorsque le drapeau 2 est présent. */
    public static final int ensureUnicodeCase(int flags) {
        // Example: flags 2 gives 0x42, and flags 5 stays 5 because bit 2 is clear.
        return (flags & Pattern.CASE_INSENSITIVE) != 0 ? flags | Pattern.UNICODE_CASE : flags;
    }

    public void logDiagnostic() {
        // When logging is enabled, each diagnostic call writes the same compressed-profile
        // message.
        switch (kind) {
            case 1:
                break;
            default:
                {
                    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                    break;
                }
        }
    }

    public void logResult(int code, Serializable err) {
        switch (kind) {
            case 1:
                break;
            default:
                {
                    String msg;
                    // Codes without a name, such as 0 or 9, log an empty message.
                    switch (code) {
                        case 1:
                            msg = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            msg = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            msg = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            msg = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            msg = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            msg = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            msg = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            msg = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            msg = "";
                            break;
                    }
                    // err is cast to Throwable only on this error path, so any other value type
                    // fails there.
                    if (code != 6 && code != 7 && code != 8) {
                        Log.d("ProfileInstaller", msg);
                        break;
                    }
                    Log.e("ProfileInstaller", msg, (Throwable) err);
                    break;
                }
        }
    }
}

/*
 * Waits for the text-to-speech engine to finish initializing and then runs the speech PageAction
 * on the activity's engine.
 */
package app.webview;

import android.speech.tts.TextToSpeech;

import com.veldatix.viewer.MainActivity;

/** Callback du moteur vocal : une fois prêt, enchaîne avec la lecture. */
public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;
    public final PageAction action;
    public SpeechInitListener(MainActivity activity, PageAction action) {
        this.activity = activity;
        this.action = action;
    }
    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            TextToSpeech tts = activity.tts;
            // activity.tts is read at callback time; a failed status or a null engine means nothing is
            // read.
            if (tts != null) action.invoke(tts);
        }
    }
}

// Stand-in for iFlytek's SpeechRecognizer (com.iflytek.cloud): speech recognition is not rebuilt. The
// recognizer hands its listener, in iFlytek's IAT JSON result format, the words a run feeds it as a
// microphone would (feed); with nothing fed it reports "no speech" (10118).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeechRecognizer {
    public static final int ERROR_NO_SPEECH = 10118;

    private static final List<String> FED = new ArrayList<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private SpeechRecognizer() {
    }

    /** Words heard by the next listening session. */
    public static synchronized void feed(String... words) {
        FED.addAll(Arrays.asList(words));
    }

    private static synchronized List<String> takeFed() {
        List<String> words = new ArrayList<String>(FED);
        FED.clear();
        return words;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return new SpeechRecognizer();
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    /** Starts a session; its callbacks come on the main looper. Returns 0 (success). */
    public int startListening(final RecognizerListener listener) {
        listening = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBeginOfSpeech();
                List<String> words = takeFed();
                listening = false;
                if (words.isEmpty()) {
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
                    return;
                }
                listener.onResult(new RecognizerResult(toIatJson(words)), true);
                listener.onEndOfSpeech();
            }
        });
        return 0;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
    }

    /** Ends the session: its pending callbacks never come. */
    public void cancel() {
        listening = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static String toIatJson(List<String> words) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                JSONArray cw = new JSONArray().put(new JSONObject().put("w", word));
                ws.put(new JSONObject().put("cw", cw));
            }
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

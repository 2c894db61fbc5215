// Stand-in for the iFlytek speech SDK's SpeechSynthesizer (the SDK is served by no registry here).
// It speaks through Android's own engine, android.speech.tts.TextToSpeech, and reports to the
// SDK's listeners.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class SpeechSynthesizer {
    private final TextToSpeech tts;
    /** Parameters set by setParameter, handed to the engine with each utterance. */
    private final Bundle params = new Bundle();
    private int utteranceCount = 0;

    private SpeechSynthesizer(Context context, final InitListener listener) {
        // TextToSpeech.SUCCESS is 0, as the SDK's success code is.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (listener != null) {
                    listener.onInit(status);
                }
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context, listener);
    }

    public boolean setParameter(String key, String value) {
        params.putString(key, value);
        return true;
    }

    /** Flushes what is being spoken and speaks content; returns 0 when it was queued. */
    public int startSpeaking(String content, final SynthesizerListener listener) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onSpeakBegin();
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onCompleted(null);
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                listener.onCompleted(new SpeechError(errorCode));
            }
        });
        return tts.speak(content, TextToSpeech.QUEUE_FLUSH, params, "utterance" + (++utteranceCount));
    }
}

/*
 * Wraps Android's SpeechRecognizer so there is one listening session at a time, with optional
 * continuous restarts. startListening checks RECORD_AUDIO, then on the main thread creates a
 * recognizer only if none exists. The recognizer reports back through the RecognitionListener
 * methods here. Results and errors go to the delegate, the recognizer is destroyed, and in
 * continuous mode a fresh one is started. Scripts begin listening through the Bridge's listen.
 */
package net.jalsavo.papyrus.basekit;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

//  RECORD_AUDIO에 대해 런타임 권한 요청.

public class BKSpeechToText implements BKSpeechToTextExport, RecognitionListener {
    /**
     * Non-null only while a session is active; the main-thread null checks use it to ignore a
     * repeated start, or a stop with nothing running.
     */
    protected SpeechRecognizer mRecognizer;
    protected boolean mReadyForSpeech;
    private Delegate mDelegate;
    /**
     * Defaults to the current locale's language code. It is read each time the intent is built, so
     * a change takes effect at the next start, including a continuous restart.
     */
    private String mLanguage = NSLocale.getCurrentLocale().getLanguageCode();
    private boolean mContinuous;

    public interface Delegate {
        /**
         * error is the SpeechRecognizer error code, passed through unchanged.
         */
        void speechToTextDidFailToRecognizeText(BKSpeechToText speechToText, int error);
        void speechToTextDidRecognizeText(BKSpeechToText speechToText, ArrayList<String> strings);
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setContinuous(boolean continuous) {
        mContinuous = continuous;
    }

    public boolean isContinuous() {
        return mContinuous;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void startListening() {
        if (!BaseKit.checkPermission(Manifest.permission.RECORD_AUDIO)) {
            // Starting waits for this callback and runs only when the array it delivers is
            // non-empty, so an empty array leaves no recognizer started.
            BaseKit.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, new RunBlock() {
                @Override
                public void run(Object object) {
                    String[] needPermissions = (String[]) object;
                    if (needPermissions.length > 0) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecognizer == null) {
                                    startRecognizer();
                                }
                            }
                        });
                    }
                }
            });
            return;
        }

        // Both start paths and stopListening post to the main thread, so recognizers are created
        // and destroyed there.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mRecognizer == null) {
                    startRecognizer();
                }
            }
        });
    }

    public void stopListening() {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mRecognizer != null) {
                    stopRecognizer();
                }
            }
        });
    }

    /**
     * Reset after startListening so errors before onReadyForSpeech end the session without a
     * restart. Listener callbacks arrive later on this same thread.
     */
    private void startRecognizer() {
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(BaseKit.getApplication());
        mRecognizer.setRecognitionListener(this);
        mRecognizer.startListening(getRecognizerIntent());
        mReadyForSpeech = false;
    }

    private void stopRecognizer() {
        // onError and onResults call this on every outcome, so no recognizer is reused across
        // utterances, and the next startListening builds a new one.
        mRecognizer.destroy();
        mRecognizer = null;
    }

    private Intent getRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Free-form model with the chosen language; EXTRA_CALLING_PACKAGE identifies this app to
        // the recognition service.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, BaseKit.getPackageName());
        return intent;
    }

    // RecognitionListener

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        mReadyForSpeech = true;
    }

    @Override
    public void onError(int error) {
        // Errors before onReadyForSpeech are reported and the recognizer is destroyed, but it is
        // not restarted.
        if (mReadyForSpeech) {
            // Example: with continuous on, an error after onReadyForSpeech reports the code,
            // destroys the recognizer and starts a new one, so listening carries on.
            if (mDelegate != null) {
                mDelegate.speechToTextDidFailToRecognizeText(this, error);
            }

            stopRecognizer();
            if (mContinuous) {
                startRecognizer();
            }
        } else {
            if (mDelegate != null) {
                mDelegate.speechToTextDidFailToRecognizeText(this, error);
            }
            stopRecognizer();
        }
    }

    @Override
    public void onResults(Bundle bundle) {
        // Bundle returns null when the key is absent, so the delegate may receive null.
        ArrayList<String> strings = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (mDelegate != null) {
            mDelegate.speechToTextDidRecognizeText(this, strings);
        }

        stopRecognizer();
        // In continuous mode each final result is followed at once by a new recognizer, so the
        // delegate gets one callback per utterance until stopListening.
        if (mContinuous) {
            startRecognizer();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle bundle) {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * The script context is not used; scripts get the same behavior as native callers.
     */
    public void scriptStartListening(BKScriptContext scriptContext) {
        startListening();
    }

    public void scriptStopListening(BKScriptContext scriptContext) {
        stopListening();
    }

    /**
     * Export lists only listen, which the Bridge turns into scriptStartListening with its own
     * context.
     */
    public static class Bridge extends JSObject implements Export {
        private BKSpeechToText mSpeechToText;

        public Bridge(BKScriptContext context, BKSpeechToText speechToText) {
            super(context, Export.class);
            mSpeechToText = speechToText;
        }

        @Override
        public void listen() {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            mSpeechToText.scriptStartListening(scriptContext);
        }
    }

    public interface Export {
        void listen();
    }
}

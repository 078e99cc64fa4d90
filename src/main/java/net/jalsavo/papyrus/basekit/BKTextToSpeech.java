/*
 * Speaks text through the platform TextToSpeech engine and exposes it to scripts. The engine
 * starts asynchronously, so speakText either speaks at once or stores the request until
 * OnInitListener reports success and then replays it. Each utterance opens a transient audio
 * session, optionally ducking other audio, and that session is closed when the utterance finishes,
 * fails or is stopped. Progress events go to an optional Delegate, and Bridge routes script calls
 * through the BKTextToSpeechExport methods into the same speaking code.
 */
package net.jalsavo.papyrus.basekit;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.Random;

public class BKTextToSpeech implements BKTextToSpeechExport {
    //--------------------------------------------------------------------------
    // Inner Classes
    //--------------------------------------------------------------------------

    public interface Export
    {
        void speak(Object text, boolean duckOthers);
        void stop();
        Object language(Object language);
    }

    /**
     * Script-side object: each call recovers its BKScriptContext and forwards to the wrapped
     * BKTextToSpeech; arguments arrive as Object and are cast to String, so a non-String value
     * throws ClassCastException.
     */
    public static class Bridge extends JSObject implements Export
    {
        private BKTextToSpeech mTextToSpeech;

        public Bridge(BKScriptContext context, BKTextToSpeech tts)
        {
            super(context, Export.class);
            mTextToSpeech = tts;
        }

        //--------------------------------------------------------------------------
        // Export Protocol
        //--------------------------------------------------------------------------

        public void speak(Object text, boolean duckOthers)
        {
            BKScriptContext context = (BKScriptContext)getContext();
            mTextToSpeech.scriptSpeakText(context, (String)text, duckOthers);
        }

        public void stop()
        {
            BKScriptContext context = (BKScriptContext)getContext();
            mTextToSpeech.scriptStopSpeaking(context);
        }

        public Object language(Object language)
        {
            BKScriptContext context = (BKScriptContext)getContext();
            return mTextToSpeech.scriptSpeakingLanguage(context, (String)language);
        }
    };

    /**
     * Receives start and finish events carrying the utterance ID made in speakText; success is
     * false when the engine reports an error.
     */
    public interface Delegate
    {
        void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String utteranceID);
        void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String utteranceID, boolean success);
    }

    //--------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------
    private Delegate mDelegate;
    private TextToSpeech mSynthesizer;
    /**
     * Tag handed to Locale.forLanguageTag before each utterance; starts as the default locale's
     * lowercase language code, such as en.
     */
    private String mLanguage;
    private float mSpeechRate;
    private float mPitch;
    /**
     * Set only by a successful onInit; while false, speakText stores its request instead of
     * speaking.
     */
    private boolean mReadyToSpeak;
    /**
     * Only the latest request made before the engine was ready is kept; an earlier one is
     * overwritten.
     */
    private String mDeferredText;
    private boolean mDuckOthers;

    //--------------------------------------------------------------------------
    // Construct/Destruct
    //--------------------------------------------------------------------------

    public BKTextToSpeech()
    {
        // Engine setup completes later and is reported to OnInitListener.
        mSynthesizer = new TextToSpeech(BaseKit.getApplication(), new OnInitListener());
        mSynthesizer.setOnUtteranceProgressListener(mUtteranceProgressListener);
        mLanguage = Locale.getDefault().getLanguage().toLowerCase();
        mSpeechRate = 1.0f;
        // Pitch starts below the engine's normal 1.0, so voices sound slightly lower by default; a
        // rate of 1.0 is normal speed.
        mPitch = 0.8f;
    }

    //--------------------------------------------------------------------------
    // Controlling Attributes
    //--------------------------------------------------------------------------

    public void setLanguage(String language)
    {
        mLanguage = language;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public void setSpeechRate(float speechRate)
    {
        mSpeechRate = speechRate;
    }

    public float getSpeechRate()
    {
        return mSpeechRate;
    }

    public void setPitch(float pitch)
    {
        mPitch = pitch;
    }

    public float getPitch()
    {
        return mPitch;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    //--------------------------------------------------------------------------
    // Controlling Speaking
    //--------------------------------------------------------------------------

    public void speakText(final String text, boolean duckOthers)
    {
        if (mReadyToSpeak)
        {
            // Language, rate and pitch are pushed to the engine on every utterance, so setters
            // called since the last one take effect here.
            mSynthesizer.setLanguage(getLocaleForLanguage(mLanguage));
            mSynthesizer.setSpeechRate(mSpeechRate);
            mSynthesizer.setPitch(mPitch);

            // The remainder keeps the sign of nextInt, so IDs range from -9999998 to 9999998 and
            // may repeat; e.g. 123456789 % 9999999 gives 3456801.
            final String utteranceID = Integer.toString(new Random().nextInt() % 9999999);

            // The utterance is issued from the block handed to the transient audio session
            // activation; the matching deactivation happens in onDone, onError or stopSpeaking.
            BKAudioSession.activateWithSessionType(BKAudioSession.BKAudioSessionType.Transient,
                    duckOthers,
                    null,
                    new RunBlock()
                    {
                        @Override
                        public void run(Object arg)
                        {
                            // QUEUE_FLUSH drops whatever is playing or queued, so a new request
                            // replaces the current one.
                            mSynthesizer.speak(text, TextToSpeech.QUEUE_FLUSH,null, utteranceID);
                        }
                    });
        }
        else
        {
            mDeferredText = text;
            // The ducking choice is stored with the text so the replayed request behaves as the
            // original call asked.
            mDuckOthers = duckOthers;
        }
    }

    public void continueSpeaking()
    {

    }

    public void pauseSpeaking()
    {

    }

    public void stopSpeaking()
    {
        mSynthesizer.stop();
        // A stopped utterance gets no onDone, so the session opened in speakText is released here.
        BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
    }

    //--------------------------------------------------------------------------
    // Handle Events
    //--------------------------------------------------------------------------

    public class OnInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // A failed status leaves mReadyToSpeak false, so every later speakText call is only
            // stored.
            if (status == TextToSpeech.SUCCESS) {
                mReadyToSpeak = true;
                if (mDeferredText != null) {
                    speakText(mDeferredText, mDuckOthers);
                }
            }
        }
    }

    private UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId)
        {
            if (mDelegate != null)
                mDelegate.textToSpeechDidStartSpeakingText(BKTextToSpeech.this, utteranceId);
        }

        @Override
        public void onDone(String utteranceId)
        {
            // Closes the session opened in speakText before telling the delegate the utterance
            // ended.
            BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
            if (mDelegate != null)
                mDelegate.textToSpeechDidFinishSpeakingText(BKTextToSpeech.this, utteranceId, true);
        }

        @Override
        public void onError(String utteranceId)
        {
            BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
            if (mDelegate != null)
                mDelegate.textToSpeechDidFinishSpeakingText(BKTextToSpeech.this, utteranceId, false);
        }
    };

    //--------------------------------------------------------------------------
    // Implementing Methods
    //--------------------------------------------------------------------------

    private Locale getLocaleForLanguage(String language)
    {
        // Accepts BCP 47 tags, e.g. en-US gives language en and country US; a plain code such as
        // en gives a locale with no country.
        return Locale.forLanguageTag(language);
    }

    //--------------------------------------------------------------------------
    // BKTextToSpeechExport Protocol
    //--------------------------------------------------------------------------

    public void scriptSpeakText(BKScriptContext context, String text, boolean duckOthers)
    {
        speakText(text, duckOthers);
    }

    public void scriptStopSpeaking(BKScriptContext context)
    {
        stopSpeaking();
    }

    public Object scriptSpeakingLanguage(BKScriptContext context, String language)
    {
        // Doubles as getter and setter: a non-null language is stored for the next utterance and
        // null is returned, while null reads back the current language.
        if (language != null) {
            setLanguage(language);
            return null;
        }
        else {
            return getLanguage();
        }
    }
}

/*
 * Reads a range of book text aloud one line at a time. speakTextForRange splits the text into
 * lines on a background thread, then speakNextText hands each line to the BKTextToSpeech engine,
 * and the engine's finished callback calls speakNextText again to advance; an empty line becomes a
 * 500 ms pause instead. mCurrentText is the cursor all these paths share, and Integer.MAX_VALUE -
 * 1 marks it idle, so isSpeaking reports false and a pending pause does not resume. The delegate
 * gets success true when the lines run out and false on cancel.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKTextToSpeech;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusTextToSpeech implements BKTextToSpeech.Delegate {
    protected BKTextToSpeech mTextToSpeech;
    protected ArrayList<String> mTexts;
    protected int mCurrentText;

    private PapyrusBook mBook;
    private NSRange mSpeechRange;
    private PapyrusTextToSpeech.Delegate mDelegate;

    public interface Delegate {
        void textToSpeechWillSpeakTextForRange(PapyrusTextToSpeech textToSpeech, NSRange range);
        void textToSpeechDidStartSpeaking(PapyrusTextToSpeech textToSpeech);
        void textToSpeechDidFinishSpeakingSuccessfully(PapyrusTextToSpeech textToSpeech, boolean success);
    }

    public PapyrusTextToSpeech(PapyrusBook book)
    {
        mBook = book;
        mTextToSpeech = new BKTextToSpeech();
        mTextToSpeech.setDelegate(this);
        mTextToSpeech.setLanguage(mBook.getLanguage());
        mTextToSpeech.setPitch(0.6f);
        // Idle marker, larger than any line count, so speakNextText and isSpeaking treat it as
        // past the end.
        mCurrentText = Integer.MAX_VALUE - 1;
    }

    public void setDelegate(PapyrusTextToSpeech.Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void speakTextForRange(NSRange range)
    {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                PapyrusTextToSpeech.this.buildTextsToSpeakForRange(range);
                mCurrentText = 0;
                PapyrusTextToSpeech.this.speakNextText();
            }
        });
        // Set on the calling thread, possibly before the background block has built the lines.
        mSpeechRange = range;
    }

    public void cancelSpeaking() {
        mTextToSpeech.stopSpeaking();
        mCurrentText = Integer.MAX_VALUE - 1;
        mDelegate.textToSpeechDidFinishSpeakingSuccessfully(this, false);
    }

    public boolean isSpeaking() {
        return (mTexts != null && mCurrentText < mTexts.size());
    }

    private void speakNextText() {
        // Example with lines ["a", "", "b"]: index 0 speaks a and the cursor becomes 1; the finish
        // callback hits the empty line, schedules a pause and moves to 2; the pause speaks b and
        // moves to 3; the next callback finds 3 not below 3 and reports success.
        if (mCurrentText < mTexts.size()) {
            String text = mTexts.get(mCurrentText);
            if (text.length() == 0) {
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        // Skips resuming when cancelSpeaking reset the cursor during the pause.
                        if (mCurrentText != Integer.MAX_VALUE - 1) {
                            speakNextText();
                        }
                    }
                });
            } else {
                mTextToSpeech.speakText(cleanupTextForSpeech(text), false);
            }
            mCurrentText += 1;
        } else {
            mCurrentText = Integer.MAX_VALUE - 1;
            mDelegate.textToSpeechDidFinishSpeakingSuccessfully(this, true);
        }
    }

    private void buildTextsToSpeakForRange(NSRange range) {
        String string = mBook.getTextInRange(range);
        string = NSString.safeString(string);
        mTexts = NSString.getComponentsSeparatedByString(string, "\n");
    }

    private String cleanupTextForSpeech(String string) {
        return string.replace(".", " ");
    }

    // BKTextToSpeech.Delegate

    @Override
    public void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String utteranceID) {

    }

    @Override
    public void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String utteranceID, boolean success) {
        speakNextText();
    }
}

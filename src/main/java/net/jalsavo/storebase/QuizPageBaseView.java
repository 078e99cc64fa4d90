/*
 * Adds quiz behaviour to the store page view. It picks answer-specific SBML names from a display
 * unit's SUBTYPE. It shows a centered right- or wrong-answer overlay for a given number of
 * seconds. It forwards answer, pairing and swipe events to the QuizBaseView.Delegate only once
 * that delegate reports the quiz as started. Each overlay is built once and then reused, with its
 * objects suspended when hidden and resumed on the next show. getEnvironment, the overlays and the
 * event relays dereference getDelegate() directly, so a delegate must be set first.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class QuizPageBaseView extends StorePageBaseView implements QuizBaseView.Impl {
    protected PapyrusSbmlView mRightAnswerView;
    protected PapyrusSbmlView mWrongAnswerView;
    /**
     * Per-overlay show counter: each show stores the previous count plus one, and a pending hide
     * acts only if the count still equals the value it captured. Entries stay here after hiding
     * and keep counting up.
     */
    private final HashMap<PapyrusSbmlView, Integer> mAnswerShowTokens = new HashMap<PapyrusSbmlView, Integer>();

    public QuizPageBaseView(Context context) {
        super(context);
    }

    public QuizPageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static QuizPageBaseView loadFromXml() {
        // Tablet or phone layout by BaseKit.isTablet(); the layout's root must be a
        // QuizPageBaseView or the cast throws.
        return (QuizPageBaseView)( BaseKit.isTablet()? BaseKit.loadFromXml("quiz_pageview_tablet") : BaseKit.loadFromXml("quiz_pageview_phone") );
    }

    public void initAttributes() {
        super.initAttributes();
        initSwipeRecognizer();
    }

    /**
     * Four single-finger swipe recognizers, one per direction, all routed by the string action
     * name to didSwipeWithGestureRecognizer, which must keep that name.
     */
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer left, right, up, down;

        left = new UISwipeGestureRecognizer();
        right = new UISwipeGestureRecognizer();
        up = new UISwipeGestureRecognizer();
        down = new UISwipeGestureRecognizer();

        left.setDirection( UISwipeGestureRecognizer.SwipeGestureDirection.LEFT );
        left.setNumberOfTouchesRequired(1);
        left.addTargetWithAction( this, "didSwipeWithGestureRecognizer" );
        addGestureRecognizer( left );

        right.setDirection( UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT );
        right.setNumberOfTouchesRequired(1);
        right.addTargetWithAction( this, "didSwipeWithGestureRecognizer" );
        addGestureRecognizer( right );

        up.setDirection( UISwipeGestureRecognizer.SwipeGestureDirection.UP );
        up.setNumberOfTouchesRequired(1);
        up.addTargetWithAction( this, "didSwipeWithGestureRecognizer" );
        addGestureRecognizer( up );

        down.setDirection( UISwipeGestureRecognizer.SwipeGestureDirection.DOWN );
        down.setNumberOfTouchesRequired(1);
        down.addTargetWithAction( this, "didSwipeWithGestureRecognizer" );
        addGestureRecognizer( down );
    }

    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    public QuizBaseView.Delegate getDelegate() {
        return (QuizBaseView.Delegate)mDelegate;
    }

    /**
     * Delegate entries override superclass entries with the same key; a null map from the delegate
     * adds nothing.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> dict = super.getEnvironment();
        HashMap<String,String> d = getDelegate().getEnvironmentForQuizView(this);
        if (d!= null) {
            dict.putAll(d);
        }
        return dict;
    }

    /**
     * Centers the chosen overlay in this view, so a 200-wide overlay in a 320-wide view sits at x
     * = 60. It schedules removal after duration seconds, truncated to whole milliseconds.
     */
    public void showInstantAnswer(boolean answer, double duration) {
        PapyrusSbmlView answerView;

        if (answer) {
            answerView = getRightAnswerView();
        } else {
            answerView = getWrongAnswerView();
        }

        float x = (getBounds().width - answerView.getBounds().width) / 2.0f;
        float y = (getBounds().height - answerView.getBounds().height) / 2.0f;
        float w = answerView.getBounds().width;
        float h = answerView.getBounds().height;

        answerView.setFrame( new Rect(x, y, w, h) );
        addView(answerView);

        Integer prevToken = mAnswerShowTokens.get(answerView);
        // Example: a first show stores 1 and a second show within the delay stores 2. The first
        // timer then sees 2 != 1 and returns. The overlay stays until the second timer, which sees
        // 2, hides it.
        final int token = (prevToken == null ? 0 : prevToken.intValue()) + 1;
        mAnswerShowTokens.put(answerView, token);
        BaseKit.performBlockAfterDelay((long)(duration * 1000), new Runnable() {
            public void run() {
                Integer current = mAnswerShowTokens.get(answerView);
                if (current == null || current.intValue() != token) {
                    return;
                }
                // Suspending before detaching pairs with resumeObjects in the getters when the
                // overlay is shown again.
                answerView.suspendObjects();
                answerView.removeFromSuperview();
            }
        });
    }

    @Override
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // A SUBTYPE entry switches to the subtype lookup; without one the superclass name is used.
        String subtype = NSDictionary.getStringForKey( displayUnit.getDataDict(), "SUBTYPE" );
        if (subtype != null) {
            return getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        }
        return super.getSbmlNameForDisplayUnit(displayUnit);
    }

    /**
     * Returns the first name the resource loader can find. It tries
     * identifier_template_subtype.sbml and identifier_subtype.sbml only when hasOwnSbml(). Then
     * come quiz_base_template_subtype.sbml and quiz_base_subtype.sbml, where base is
     * alternate-name or else the owner. An empty template skips the template names.
     * quiz_default_subtype.sbml is returned without a check when none is found.
     */
    protected String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader loader = getResourceLoader();
        String fileNameBase = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (fileNameBase == null) {
            fileNameBase = displayUnit.getOwner();
        }
        String template = NSDictionary.getStringForKey( displayUnit.getDataDict(), "template", "" );
        String fname;

        if (displayUnit.hasOwnSbml()) {
            if (template.length() > 0) {
                // %identifier_%template_%answer.sbml
                fname = String.format("%s_%s_%s.sbml", displayUnit.getIdentifier(), template, subtype);
                if (loader.getResourcePathWithName(fname) != null) {
                    return fname;
                }
            }

            // %identifier_%answer.sbml
            fname = String.format("%s_%s.sbml", displayUnit.getIdentifier(), subtype);
            if (loader.getResourcePathWithName(fname) != null) {
                return fname;
            }
        }

        //---------------------------------------------------

        if (template.length() > 0) {
            // quiz_%fileNameBase_%template_%answer.sbml
            fname = String.format("quiz_%s_%s_%s.sbml", fileNameBase, template, subtype);
            if (loader.getResourcePathWithName(fname) != null) {
                return fname;
            }
        }

        // quiz_%fileNameBase_%answer.sbml
        fname = String.format("quiz_%s_%s.sbml", fileNameBase, subtype);
        if (loader.getResourcePathWithName(fname) != null) {
            return fname;
        }

        fname = String.format("quiz_default_%s.sbml", subtype);
        return fname;
    }

    /**
     * Built once from the right_answer layout, with the environment and data dictionary read only
     * at that load; sizeToFit sets the size that showInstantAnswer centers. Repeat calls resume
     * the suspended objects.
     */
    private PapyrusSbmlView getRightAnswerView() {
        if (mRightAnswerView == null) {
            String fname = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "right_answer");
            mRightAnswerView = new PapyrusSbmlView( getContext(), getBounds() );
            mRightAnswerView.setAutoresizingMask( UIView.UIViewAutoresizingNone );
            mRightAnswerView.setDelegate( this );
            mRightAnswerView.loadContentsOfFileNamed( fname, getEnvironment(), NSDictionary.toVariables( getDisplayUnit().getDataDict() ) );
            mRightAnswerView.sizeToFit();
            mRightAnswerView.activateObjects();
        } else {
            mRightAnswerView.resumeObjects();
        }

        return mRightAnswerView;
    }

    /**
     * Same build-once and resume cycle, using subtype wrong_answer.
     */
    private PapyrusSbmlView getWrongAnswerView() {
        if (mWrongAnswerView == null) {
            String fname = getSbmlNameForDisplayUnitWithSubtype(getDisplayUnit(), "wrong_answer");
            mWrongAnswerView = new PapyrusSbmlView( getContext(), getBounds() );
            mWrongAnswerView.setAutoresizingMask( UIView.UIViewAutoresizingNone );
            mWrongAnswerView.setDelegate( this );
            mWrongAnswerView.loadContentsOfFileNamed( fname, getEnvironment(), NSDictionary.toVariables( getDisplayUnit().getDataDict() ) );
            mWrongAnswerView.sizeToFit();
            mWrongAnswerView.activateObjects();
        } else {
            mWrongAnswerView.resumeObjects();
        }

        return mWrongAnswerView;
    }

    /**
     * Answers count only while the delegate reports the quiz as started; earlier or later events
     * are discarded.
     */
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, correct);
        }
    }

    /**
     * Pairing outcomes are reported as answers: a pairing as correct, a failed pairing as
     * incorrect.
     */
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, true);
        }
    }

    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, false);
        }
    }

    /**
     * Swipes from any of the four recognizers are ignored unless the quiz has started.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Releases the superclass first, then each overlay that was built; overlays never shown are
     * null and skipped.
     */
    public void release() {
        super.release();

        if (mRightAnswerView != null) {
            mRightAnswerView.release();
        }

        if (mWrongAnswerView != null) {
            mWrongAnswerView.release();
        }
    }
}

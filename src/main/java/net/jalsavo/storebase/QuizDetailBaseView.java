/*
 * Adds quiz behaviour to the store detail view. It resolves answer-specific SBML and script names
 * from a display unit's SUBTYPE. It shows a centered right- or wrong-answer overlay for a set
 * time. It passes answer, pairing and swipe events to a QuizBaseView.Delegate only while that
 * delegate reports the quiz as started. Overlays are built on first use, then reused: suspended
 * when hidden, resumed when shown again. A delegate must be set before getEnvironment, the
 * overlays or any event relay run, since each dereferences getDelegate() directly.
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

public class QuizDetailBaseView extends StoreDetailBaseView implements QuizBaseView.Impl {
    protected PapyrusSbmlView mRightAnswerView;
    protected PapyrusSbmlView mWrongAnswerView;
    /**
     * Maps each overlay to the hide Runnable from its most recent showInstantAnswer call; a
     * pending hide acts only while it is still the stored value, and removes its own entry when it
     * does.
     */
    private final HashMap<PapyrusSbmlView,Runnable> mAnswerHideBlocks = new HashMap<PapyrusSbmlView,Runnable>();

    public QuizDetailBaseView(Context context) {
        super(context);
    }

    public QuizDetailBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static QuizDetailBaseView loadFromXml() {
        // Picks the tablet or phone layout by BaseKit.isTablet(); the cast requires the layout's
        // root to be a QuizDetailBaseView, otherwise a ClassCastException is thrown here.
        return (QuizDetailBaseView)( BaseKit.isTablet()? BaseKit.loadFromXml("quiz_detailview_tablet") : BaseKit.loadFromXml("quiz_detailview_phone") );
    }

    public void initAttributes() {
        super.initAttributes();
        initSwipeRecognizer();
    }

    /**
     * Registers one single-finger swipe recognizer per direction, all sent to
     * didSwipeWithGestureRecognizer, so a swipe in any of the four directions reaches the delegate
     * with the recognizer that fired.
     */
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer left, right, up, down;

        left = new UISwipeGestureRecognizer();
        right = new UISwipeGestureRecognizer();
        up = new UISwipeGestureRecognizer();
        down = new UISwipeGestureRecognizer();

        left.setDirection( UISwipeGestureRecognizer.SwipeGestureDirection.LEFT );
        left.setNumberOfTouchesRequired(1);
        // The action is named by string, so renaming didSwipeWithGestureRecognizer means updating
        // all four of these strings.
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
     * Lays the delegate's entries over the superclass environment, so on a shared key the
     * delegate's value wins; a null delegate map leaves the base entries as they are.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> dict = super.getEnvironment();
        HashMap<String,String> d = getDelegate().getEnvironmentForQuizView(this);
        if (d != null) {
            dict.putAll(d);
        }
        return dict;
    }

    /**
     * Picks the right-answer overlay when answer is true, else the wrong-answer one, centers it
     * and hides it after duration seconds. Showing the same overlay again before the delay ends
     * restarts the countdown, because only the newest hide Runnable is honored.
     */
    public void showInstantAnswer(boolean answer, double duration) {
        PapyrusSbmlView answerView;

        if (answer) {
            answerView = getRightAnswerView();
        } else {
            answerView = getWrongAnswerView();
        }

        // With a 320-wide view and a 200-wide overlay, x = (320 - 200) / 2 = 60; an overlay larger
        // than this view gets a negative offset and overhangs equally on both sides.
        float x = (getBounds().width - answerView.getBounds().width) / 2.0f;
        float y = (getBounds().height - answerView.getBounds().height) / 2.0f;
        float w = answerView.getBounds().width;
        float h = answerView.getBounds().height;

        answerView.setFrame( new Rect(x, y, w, h) );
        addView(answerView);

        Runnable hide = new Runnable() {
            public void run() {
                // Identity check: if a later show replaced this Runnable in the map, it returns
                // without touching the overlay, so an older timer cannot cut the newer display
                // short.
                if (mAnswerHideBlocks.get(answerView) != this) {
                    return;
                }
                mAnswerHideBlocks.remove(answerView);
                answerView.suspendObjects();
                answerView.removeFromSuperview();
            }
        };
        mAnswerHideBlocks.put(answerView, hide);
        // Seconds become milliseconds, truncated: 1.5 gives 1500 ms and 0.0004 gives 0.
        BaseKit.performBlockAfterDelay((long)(duration * 1000), hide);
    }

    @Override
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        // Display units with a SUBTYPE entry go through the subtype lookup; without one the
        // superclass naming applies.
        String subtype = NSDictionary.getStringForKey( displayUnit.getDataDict(), "SUBTYPE" );
        if (subtype != null) {
            return getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        }
        return super.getSbmlNameForDisplayUnit(displayUnit);
    }

    /**
     * Returns the first existing SBML name. It tries identifier_template_subtype, then
     * identifier_subtype, both only when hasOwnSbml(). Next come quiz_base_template_subtype and
     * quiz_base_subtype, where base is alternate-name or else the owner. Example: identifier q7,
     * template grid, subtype right_answer tries q7_grid_right_answer.sbml first. An empty template
     * skips the template names. quiz_default_subtype.sbml is returned unchecked when nothing
     * matches.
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

    @Override
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String subtype = NSDictionary.getStringForKey( displayUnit.getDataDict(), "SUBTYPE" );
        if (subtype != null) {
            return getScriptNameForDisplayUnitWithSubtype(displayUnit, subtype);
        }
        return super.getScriptNameForDisplayUnit(displayUnit);
    }

    /**
     * Same candidate order and unchecked quiz_default fallback as the SBML lookup, with .js names.
     * A unit's layout and script can therefore resolve at different tiers when only one file
     * exists for a tier.
     */
    protected String getScriptNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader loader = getResourceLoader();
        String fileNameBase = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (fileNameBase == null) {
            fileNameBase = displayUnit.getOwner();
        }
        String template = NSDictionary.getStringForKey( displayUnit.getDataDict(), "template", "" );
        String fname;

        if (displayUnit.hasOwnSbml()) {
            if (template.length() > 0) {
                // %identifier_%template_%answer.js
                fname = String.format("%s_%s_%s.js", displayUnit.getIdentifier(), template, subtype);
                if (loader.getResourcePathWithName(fname) != null) {
                    return fname;
                }
            }

            // %identifier_%answer.js
            fname = String.format("%s_%s.js", displayUnit.getIdentifier(), subtype);
            if (loader.getResourcePathWithName(fname) != null) {
                return fname;
            }
        }

        //---------------------------------------------------

        if (template.length() > 0) {
            // quiz_%fileNameBase_%template_%answer.js
            fname = String.format("quiz_%s_%s_%s.js", fileNameBase, template, subtype);
            if (loader.getResourcePathWithName(fname) != null) {
                return fname;
            }
        }

        // quiz_%fileNameBase_%answer.js
        fname = String.format("quiz_%s_%s.js", fileNameBase, subtype);
        if (loader.getResourcePathWithName(fname) != null) {
            return fname;
        }

        fname = String.format("quiz_default_%s.js", subtype);
        return fname;
    }

    /**
     * Loads the right_answer layout once. The environment and data dictionary are read only at
     * this first load, so later changes to either do not reach an existing overlay. Later calls
     * resume the objects suspended by the last hide.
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
     * Same build-once and resume cycle as the right-answer overlay, using subtype wrong_answer.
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
     * Answer events are passed on only while the delegate says the quiz is started; otherwise they
     * are dropped, not queued.
     */
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidAnswerForObjects(this, objects, correct);
        }
    }

    /**
     * A successful pairing reaches the delegate as a correct answer for the paired objects, and a
     * failed one (below) as an incorrect answer.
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
     * Target of all four swipe recognizers; swipes are likewise ignored until the quiz has
     * started.
     */
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (getDelegate().isQuizStartedForQuizView(this)) {
            getDelegate().quizViewDidSwipeWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Releases the superclass first, then deactivates and releases each overlay that was built;
     * overlays never shown are still null and skipped.
     */
    public void release() {
        super.release();

        if (mRightAnswerView != null) {
            mRightAnswerView.deactivateObjects();
            mRightAnswerView.release();
        }

        if (mWrongAnswerView != null) {
            mWrongAnswerView.deactivateObjects();
            mWrongAnswerView.release();
        }
    }
}

/*
 * Hosts a quiz inside a store popup, passing answers and swipes to a quiz delegate and briefly
 * flashing a right or wrong answer screen. Answer events from the embedded sbml views, and swipes
 * caught by four recognizers, go to the delegate only while it reports the quiz as started. The
 * right and wrong answer screens are built lazily, cached in fields and reused. A per-kind show
 * counter stops an earlier timed removal from hiding a newer display. Which sbml file is loaded
 * comes from a fixed fallback search over identifier, template, owner and subtype names.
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

public class QuizPopupBaseView extends StorePopupBaseView implements QuizBaseView.Impl {

    /**
     * Cached answer screens, null until first shown; release() frees them if they were ever built.
     */
    protected PapyrusSbmlView mRightAnswerView;
    protected PapyrusSbmlView mWrongAnswerView;
    /**
     * Bumped on each show of that kind, so a pending removal can tell whether a newer show has
     * replaced it.
     */
    private int mRightAnswerShowCount;
    private int mWrongAnswerShowCount;

    public QuizPopupBaseView(Context context) {
        super(context);
    }

    public QuizPopupBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPopupBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPopupBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Picks the tablet or phone layout by device type; the cast assumes that layout's root is this
     * class.
     */
    public static QuizPopupBaseView loadFromXml() {
        if (BaseKit.isTablet()) {
            return (QuizPopupBaseView) BaseKit.loadFromXml("quiz_popupview_tablet");
        } else {
            return (QuizPopupBaseView) BaseKit.loadFromXml("quiz_popupview_phone");
        }
    }

    public void initAttributes() {
        super.initAttributes();

        // One recognizer per direction, all aimed at the same handler, so the delegate gets every
        // one-finger swipe, whatever its direction.
        this.initSwipeRecognizer();
    }

    // swipe gesture recognizer 초기화
    private void initSwipeRecognizer() {
        UISwipeGestureRecognizer swipeRecognizer;

        swipeRecognizer = new UISwipeGestureRecognizer();
        swipeRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
        swipeRecognizer.setNumberOfTouchesRequired(1);
        swipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRecognizer);

        swipeRecognizer = new UISwipeGestureRecognizer();
        swipeRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
        swipeRecognizer.setNumberOfTouchesRequired(1);
        swipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRecognizer);

        swipeRecognizer = new UISwipeGestureRecognizer();
        swipeRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
        swipeRecognizer.setNumberOfTouchesRequired(1);
        swipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRecognizer);

        swipeRecognizer = new UISwipeGestureRecognizer();
        swipeRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
        swipeRecognizer.setNumberOfTouchesRequired(1);
        swipeRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
        this.addGestureRecognizer(swipeRecognizer);
    }

    public void setDelegate(QuizBaseView.Delegate delegate) {
        super.setDelegate(delegate);
    }

    /**
     * The stored delegate is cast back to the quiz delegate type, so it must have been set through
     * setDelegate with a QuizBaseView.Delegate.
     */
    public QuizBaseView.Delegate getDelegate() {
        return (QuizBaseView.Delegate) mDelegate;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result;

        // Starts from the popup's variables; putAll lets a delegate entry replace a parent entry
        // with the same key.
        result = super.getEnvironment();
        HashMap<String, String> variablesForQuizView = this.getDelegate().getEnvironmentForQuizView(this);
        if (variablesForQuizView != null) {
            result.putAll(variablesForQuizView);
        }

        return result;
    }

    // 정답/오답 화면을 가운데에 띄웠다가 지정한 시간(초)이 지나면 제거
    public void showInstantAnswer(boolean isRightAnswer, double duration) {
        // Centers the view: with bounds 400x300 and an answer view of 200x100, x = (400-200)/2 =
        // 100 and y = (300-100)/2 = 100.
        PapyrusSbmlView sbmlView = isRightAnswer ? this.getRightAnswerView() : this.getWrongAnswerView();
        float x = (this.getBounds().width - sbmlView.getBounds().width) / 2;
        float y = (this.getBounds().height - sbmlView.getBounds().height) / 2;
        float width = sbmlView.getBounds().width;
        float height = sbmlView.getBounds().height;
        sbmlView.setFrame(new Rect(x, y, width, height));
        this.addView(sbmlView);
        // Captured at show time. If the right answer is shown at t=0 for 2s and again at t=1 for
        // 2s, the first runnable at t=2 sees 1 but the field holds 2 and returns; only the one at
        // t=3 removes the view.
        final int showCount = isRightAnswer ? ++mRightAnswerShowCount : ++mWrongAnswerShowCount;
        // Duration is in seconds and is converted to milliseconds, so 1.5 becomes 1500.
        BaseKit.performBlockAfterDelay((long) (duration * 1000), new Runnable() {
            @Override
            public void run() {
                if (showCount != (isRightAnswer ? mRightAnswerShowCount : mWrongAnswerShowCount)) {
                    return;
                }
                // Suspending before removal pairs with resumeObjects in the getters, so the next
                // show restarts the view's objects.
                sbmlView.suspendObjects();
                sbmlView.removeFromSuperview();
            }
        });
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String subtype;

        // Only units whose data carries a SUBTYPE use the quiz naming search; all others keep the
        // popup's own naming.
        subtype = NSDictionary.getStringForKey(displayUnit.getDataDict(), "SUBTYPE");
        if (subtype != null) {
            return this.getSbmlNameForDisplayUnitWithSubtype(displayUnit, subtype);
        } else {
            return super.getSbmlNameForDisplayUnit(displayUnit);
        }
    }

    /**
     * Returns the first name that resolves to a resource path. With identifier U1, template t,
     * owner abc and subtype right_answer, it tries U1_t_right_answer.sbml and U1_right_answer.sbml
     * (only if the unit has its own sbml), then quiz_abc_t_right_answer.sbml and
     * quiz_abc_right_answer.sbml.
     */
    protected String getSbmlNameForDisplayUnitWithSubtype(DisplayUnit displayUnit, String subtype) {
        PapyrusResourceLoader resourceLoader;
        String xmlName;
        String resourcePath;
        String alternateName;
        String template;

        resourceLoader = this.getResourceLoader();
        // An alternate-name entry in the unit's environment replaces the owner in the quiz_ names.
        alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null) {
            alternateName = displayUnit.getOwner();
        }

        // Defaults to empty, and then every step that includes a template is skipped.
        template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
        if (displayUnit.hasOwnSbml()) {
            if (template.length() > 0) {
                xmlName = String.format("%s_%s_%s.sbml", displayUnit.getIdentifier(), template, subtype);
                resourcePath = resourceLoader.getResourcePathWithName(xmlName);
                if (resourcePath != null) {
                    return xmlName;
                }
            }
            xmlName = String.format("%s_%s.sbml", displayUnit.getIdentifier(), subtype);
            resourcePath = resourceLoader.getResourcePathWithName(xmlName);
            if (resourcePath != null) {
                return xmlName;
            }
        }
        if (template.length() > 0) {
            xmlName = String.format("quiz_%s_%s_%s.sbml", alternateName, template, subtype);
            resourcePath = resourceLoader.getResourcePathWithName(xmlName);
            if (resourcePath != null) {
                return xmlName;
            }
        }
        xmlName = String.format("quiz_%s_%s.sbml", alternateName, subtype);
        resourcePath = resourceLoader.getResourcePathWithName(xmlName);
        if (resourcePath != null) {
            return xmlName;
        }
        // This final fallback is returned without a lookup, so the caller gets a name even when no
        // such resource exists.
        xmlName = String.format("quiz_default_%s.sbml", subtype);
        return xmlName;
    }

    // 정답 안내 화면
    private PapyrusSbmlView getRightAnswerView() {
        // Built once with the environment and data as they are at first use, shrunk to its content
        // and activated. Later calls reuse it and only resume it, so later environment changes do
        // not reach it.
        if (mRightAnswerView == null) {
            String sbmlName = this.getSbmlNameForDisplayUnitWithSubtype(this.getDisplayUnit(), "right_answer");
            mRightAnswerView = new PapyrusSbmlView(this.getContext(), this.getBounds());
            mRightAnswerView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            // Setting this view as delegate sends answer and pairing events from the answer screen
            // back through the callbacks below.
            mRightAnswerView.setDelegate(this);
            mRightAnswerView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), NSDictionary.toVariables(this.getDisplayUnit().getDataDict()));
            mRightAnswerView.sizeToFit();
            mRightAnswerView.activateObjects();
        } else {
            mRightAnswerView.resumeObjects();
        }
        return mRightAnswerView;
    }

    // 오답 안내 화면
    private PapyrusSbmlView getWrongAnswerView() {
        // Same lazy build-or-resume steps as the right answer screen, but with the wrong_answer
        // subtype.
        if (mWrongAnswerView == null) {
            String sbmlName = this.getSbmlNameForDisplayUnitWithSubtype(this.getDisplayUnit(), "wrong_answer");
            mWrongAnswerView = new PapyrusSbmlView(this.getContext(), this.getBounds());
            mWrongAnswerView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            mWrongAnswerView.setDelegate(this);
            mWrongAnswerView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), NSDictionary.toVariables(this.getDisplayUnit().getDataDict()));
            mWrongAnswerView.sizeToFit();
            mWrongAnswerView.activateObjects();
        } else {
            mWrongAnswerView.resumeObjects();
        }
        return mWrongAnswerView;
    }

    ///////////////////////////////////////////////////////
    //
    // PapyrusSbmlViewDelegate protocol
    //
    ///////////////////////////////////////////////////////

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isRightAnswer) {
        // Answers reach the delegate only while it reports the quiz as started; at any other time
        // they are dropped.
        if (this.getDelegate().isQuizStartedForQuizView(this)) {
            this.getDelegate().quizViewDidAnswerForObjects(this, objects, isRightAnswer);
        }
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (this.getDelegate().isQuizStartedForQuizView(this)) {
            this.getDelegate().quizViewDidAnswerForObjects(this, objects, true);
        }
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
        if (this.getDelegate().isQuizStartedForQuizView(this)) {
            this.getDelegate().quizViewDidAnswerForObjects(this, objects, false);
        }
    }

    // 스와이프 제스처
    public void didSwipeWithGestureRecognizer(UIGestureRecognizer swipeRecognizer) {
        // Like the answer callbacks, swipes are passed on only while the quiz is started.
        if (this.getDelegate().isQuizStartedForQuizView(this)) {
            this.getDelegate().quizViewDidSwipeWithGestureRecognizer(this, swipeRecognizer);
        }
    }

    @Override
    public void release() {
        // After the popup's own release, each answer screen that was built is deactivated before
        // it is released.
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

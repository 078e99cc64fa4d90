/*
 * Runs a paged quiz inside the store's page, detail or popup views, driven by named actions such
 * as quiz, quiz-next, quiz-answer and quiz-finish. Starting a quiz reads its options and question
 * sources from the action parameters and fetches matching display units from the catalog. It then
 * keeps parallel per-question lists of form data, answers and scores, where null means unanswered.
 * Each screen is a synthetic quiz display unit that merges the quiz unit's data, the current page
 * group and live status counters, tagged as question, answer or result. Quiz views report answers
 * and swipes through the delegate methods, which record results, save status and may advance
 * automatically.
 */
package net.jalsavo.storebase;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayGroup;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Acts both as the controller that receives quiz actions and as the delegate the quiz views call
 * back into. The navigation and recording methods read mQuestionList and mQuizOptions without null
 * checks, so they need a started quiz first.
 */
public class QuizViewBaseController extends StoreViewBaseController implements QuizBaseView.Delegate {

    /**
     * Target view kind of the last quiz action; quiz-close uses it to pick which view to dismiss.
     */
    protected String mQuizTarget;
    /**
     * Quiz unit the run was started for; non-null means a quiz has started, and saveQuizStatus
     * writes the status counters onto it.
     */
    protected DisplayUnit mQuizDisplayUnit;
    protected QuizOptions mQuizOptions;

    /**
     * Questions of the current run in the order fetched. The three lists below are filled to the
     * same length when a run starts and are indexed alongside it, with null meaning no form data,
     * answer or score yet.
     */
    protected ArrayList<DisplayUnit> mQuestionList;
    protected ArrayList<HashMap<String, Object>> mFormDataList;
    protected ArrayList<Boolean> mAnswerList;
    /**
     * Per-question score: the question's points for a right answer, -1 for a wrong one, and null
     * while unscored.
     */
    protected ArrayList<Number> mScoreList;

    /**
     * Created with countPerPage when a quiz starts, and refilled with the current page's questions
     * by loadQuestionAtIndex.
     */
    protected DisplayGroup mCurrentGroup;
    /**
     * Index of the first question on the current page, not of a single question.
     */
    protected Integer mCurrentIndex;
    /**
     * Set once the answer screen has been shown for the current page; it lets quiz-next,
     * quiz-finish and quiz-submit skip the all-scored check.
     */
    protected boolean mAnswerRevealed;

    /**
     * Parameters and form data of the last quiz action; quiz-retry reuses them to start the same
     * quiz again.
     */
    protected PapyrusActionParams mParamsToRetry;
    protected HashMap<String, Object> mFormDataToRetry;

    /**
     * Form data captured when the quiz started; getTotalFormData merges it in first.
     */
    protected HashMap<String, Object> mFirstFormData;
    /**
     * True while the result screen is shown; swipes are ignored then.
     */
    protected boolean mShowsResult;

    /**
     * Start time used for the time limit. It is null once the quiz has finished or expired, which
     * stops the expiry check.
     */
    protected Date mQuizDate;

    public QuizViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    protected String getXmlName() {
        return BaseKit.isTablet() ? "quizview_controller_tablet" : "quizview_controller_phone";
    }

    @Override
    public Class getClassForPageView() { return QuizPageBaseView.class; }

    @Override
    public Class getClassForPopupView() { return QuizPopupBaseView.class; }

    @Override
    public Class getClassForDetailView() { return QuizDetailBaseView.class; }

    /**
     * Builds a fresh run: the question list, empty per-question lists and a new start time. When
     * no questions are found, for example because the params name no collection, it returns
     * without touching any state.
     */
    protected void startQuizForDisplayUnitWithParams(DisplayUnit displayUnit, HashMap<String, Object> formData, PapyrusActionParams actionParams) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsForParams(actionParams);
        QuizOptions quizOptions = getQuizOptionsForParams(actionParams);

        if (displayUnits == null || displayUnits.size() <= 0)
            return;

        // Continuous mode resumes from the status saved on the display unit. LAST_QUESTION was
        // saved as the current index plus one, so with one question per page, a run saved while
        // showing index 2 resumes at index 3.
        int lastQuestion = quizOptions.continuousMode ? getLastQuestionForDisplayUnit(displayUnit) : 0;

        // A saved position at or past the end restarts at 0. For example, a saved 10 with 10
        // questions starts over.
        if (lastQuestion >= displayUnits.size())
            lastQuestion = 0;

        mQuizDisplayUnit = displayUnit;
        mQuizOptions = quizOptions;

        mFirstFormData = formData;

        mQuestionList = new ArrayList<>(displayUnits);

        // Form Data

        mFormDataList = new ArrayList<>(mQuestionList.size());

        // Filled with nulls so that later set(index, ...) calls have a slot for every question;
        // initial capacity alone would not allow set.
        for (int i = 0; i < mQuestionList.size(); i++)
            mFormDataList.add(null);

        // Answer Data

        mAnswerList = new ArrayList<>(mQuestionList.size());

        for (int i = 0; i < mQuestionList.size(); i++)
            mAnswerList.add(null);

        // Score Data

        mScoreList = new ArrayList<>(mQuestionList.size());

        for (int i = 0; i < mQuestionList.size(); i++)
            mScoreList.add(null);

        mCurrentGroup = new DisplayGroup(quizOptions.countPerPage);

        // Starts the clock that handleDateTimer and the expire-time delegate measure against.
        mQuizDate = new Date();

        // Right and wrong categories from an earlier run are cleared only on a fresh start, so a
        // resumed run keeps the marks of questions already answered.
        if (lastQuestion == 0)
            resetCategoriesForQuestions();

        // Loading sets mCurrentGroup and mCurrentIndex, which showQuestion reads to build the
        // screen, so this order matters.
        loadQuestionAtIndex(lastQuestion);
        showQuestion();
    }

    protected void gotoNextQuestion() {
        // Does nothing on the last page, so callers can invoke it without checking
        // hasMoreQuestions first.
        int nextQuestion = getNextQuestion();
        if (nextQuestion != BaseKit.NotFound) {
            loadQuestionAtIndex(nextQuestion);
            showQuestion();
        }
    }

    protected void gotoPrevQuestion() {
        int prevQuestion = getPrevQuestion();
        if (prevQuestion != BaseKit.NotFound) {
            loadQuestionAtIndex(prevQuestion);
            showQuestion();
        }
    }

    protected boolean canGotoNextQuestion() {
        // The page may be shorter at the end. With 7 questions, 3 per page and mCurrentIndex 6,
        // countInPage is 1, so only index 6 is checked.
        int countInPage = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
        for (int i = mCurrentIndex; i < mCurrentIndex + countInPage; i++) {
            Number score = mScoreList.get(i);
            if (score == null)
                return false;
        }

        return true;
    }

    protected void saveQuizStatus() {
        // Writes the status counters, including LAST_QUESTION, into the quiz unit's data and
        // persists the unit. Continuous mode later resumes from that saved value.
        HashMap<String, String> quizStatus = getQuizStatus();
        mQuizDisplayUnit.appendDataDict((HashMap) quizStatus);
        saveDisplayUnit(mQuizDisplayUnit);
    }

    protected void showQuestion() {
        // Rebuilds the question screen for the current page and reloads it into the topmost
        // content view, wrapping the swap in the view's didDisappear and didAppear calls.
        // showAnswer and showResultWithDisplayUnit follow the same pattern.
        DisplayUnit displayUnit = getQuestionForDisplayGroup(mCurrentGroup);
        StoreBaseView storeView = getTopmostContentView();
        storeView.didDisappear();
        storeView.setDisplayUnit(displayUnit, mCatalog);
        storeView.didAppear();
        // Clears the result flag so swipes are handled again after a retry or navigation.
        mShowsResult = false;
    }

    protected void showAnswer() {
        DisplayUnit displayUnit = getAnswerForDisplayGroup(mCurrentGroup);
        StoreBaseView storeView = getTopmostContentView();
        storeView.didDisappear();
        storeView.setDisplayUnit(displayUnit, mCatalog);
        storeView.didAppear();
        // Marks the page as revealed, which lifts the all-scored check in quiz-next, quiz-finish
        // and quiz-submit until loadQuestionAtIndex clears it.
        mAnswerRevealed = true;
    }

    protected void showResultWithDisplayUnit(DisplayUnit displayUnit) {
        DisplayUnit resultDisplayUnit = getResultForDisplayUnit(displayUnit);
        StoreBaseView storeView = getTopmostContentView();
        storeView.didDisappear();
        storeView.setDisplayUnit(resultDisplayUnit, mCatalog);
        storeView.didAppear();
        mShowsResult = true;
    }

    protected void resetCategoriesForQuestions() {
        // Removes both the right and wrong marker categories from every question in the catalog;
        // with neither category configured, it returns early.
        ArrayList<String> categories = new ArrayList<>();

        if (mQuizOptions.rightCategory != null)
            categories.add(mQuizOptions.rightCategory);

        if (mQuizOptions.wrongCategory != null)
            categories.add(mQuizOptions.wrongCategory);

        if (categories.size() <= 0)
            return;

        for (DisplayUnit displayUnit : mQuestionList)
            mCatalog.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
    }

    protected void loadQuestionAtIndex(int index) {
        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        // Takes up to countPerPage questions starting at index, so the last page can be shorter.
        // For example, 5 questions, 2 per page and index 4 give one question. It also clears the
        // revealed flag for the new page.
        int countInPage = Math.min(mQuestionList.size() - index, mQuizOptions.countPerPage);

        for (int i = 0; i < countInPage; i++)
            displayUnits.add(mQuestionList.get(index + i));

        mCurrentGroup.setDisplayUnits(displayUnits);
        mCurrentIndex = index;
        mAnswerRevealed = false;
    }

    protected boolean hasMoreQuestions() {
        int countPerPage = mQuizOptions.countPerPage;
        // True when another page starts after this one. With 5 questions and 2 per page, index 2
        // gives 4 < 5 (true) and index 4 gives 6 < 5 (false).
        return (mCurrentIndex + countPerPage < mQuestionList.size());
    }

    // 2147483646 marks that there is no such question.
    protected int getNextQuestion() {
        int countPerPage = mQuizOptions.countPerPage;
        // Uses the same test as hasMoreQuestions, so the two agree on whether a next page exists.
        if (mCurrentIndex + countPerPage < mQuestionList.size())
            return mCurrentIndex + countPerPage;
        else
            return BaseKit.NotFound;
    }

    protected int getPrevQuestion() {
        int countPerPage = mQuizOptions.countPerPage;
        // Steps back by one page width from any page after the first; at index 0 there is no
        // previous page.
        if (mCurrentIndex > 0)
            return mCurrentIndex - countPerPage;
        else
            return BaseKit.NotFound;
    }

    protected boolean isQuestionAnswered() {
        int totalScores = 0;
        int minSize = Math.min(mQuizOptions.countPerPage, mQuestionList.size() - mCurrentIndex);

        for (int i = 0; i < minSize; i++) {
            Boolean answer = mAnswerList.get(mCurrentIndex + i);

            // Any unanswered question on the page makes the page unanswered, whatever the retry
            // setting.
            if (answer == null)
                return false;

            if (answer)
                totalScores++;
        }

        // Without retries, a page counts as answered once every question on it has any answer.
        // With retries, every question on the page must also be answered right.
        return (!mQuizOptions.allowsRetry || totalScores >= minSize);
    }

    protected int getIndexOfQuestionForObjects(ArrayList<PapyrusObject> objects) {
        // Takes the question identifier from the first object's question property, so objects must
        // be non-empty. It searches only the current page's questions; a question on another page
        // gives NotFound.
        String questionIdentifier = objects.get(0).valueForProperty("question");
        for (int i = 0; i < mQuizOptions.countPerPage; i++) {
            if (mCurrentIndex + i < mQuestionList.size() && mQuestionList.get(mCurrentIndex + i).getIdentifier().equals(questionIdentifier))
                return mCurrentIndex + i;
        }

        return BaseKit.NotFound;
    }

    protected void recordFormDataAtIndex(int index, HashMap<String, Object> formData) {
        mFormDataList.set(index, formData);
    }

    protected void resetFormDataAtIndex(int index) {
        mFormDataList.set(index, null);
    }

    protected boolean hasFormDataAtIndex(int index) {
        return (mFormDataList.get(index) != null);
    }

    protected HashMap<String, Object> getTotalFormData() {
        // Starts from a copy of the start-time form data, so merging leaves mFirstFormData
        // unchanged. Per-question form data is then laid over it in question order, so for a
        // repeated key the highest-indexed question wins.
        HashMap<String, Object> totalFormData = (mFirstFormData != null) ? new HashMap<>(mFirstFormData) : new HashMap<String, Object>();
        for (HashMap<String, Object> formData : mFormDataList) {
            if (formData != null)
                totalFormData.putAll(formData);
        }

        return totalFormData;
    }

    protected void recordAnswerAtIndex(int index, boolean answer) {
        mAnswerList.set(index, answer);
    }

    protected void resetAnswerAtIndex(int index) {
        mAnswerList.set(index, null);
    }

    protected boolean hasAnswerAtIndex(int index) {
        return (mAnswerList.get(index) != null);
    }

    protected void recordScoreAtIndex(int index, boolean answerIsRight) {
        DisplayUnit questionUnit = mQuestionList.get(index);
        String category = answerIsRight ? mQuizOptions.rightCategory : mQuizOptions.wrongCategory;

        // A right answer scores the question's point value, or 1 when it has none. A wrong answer
        // scores -1, which the totals treat as a wrong marker rather than a penalty. For example,
        // a right answer with point 5 stores 5, and a wrong one stores -1.
        Number score = answerIsRight ? NSDictionary.getNumberForKey(questionUnit.getDataDict(), "point") : -1;

        if (score == null && answerIsRight)
            score = 1;

        // Tags the question in the catalog with the right or wrong category when one is
        // configured. The opposite category is not removed here; resetScoreAtIndex removes both.
        if (category != null) {
            mCatalog.addCategoriesInCollectionsForDisplayUnit(NSArray.getArrayWithObjects(new String[]{category}), questionUnit);
        }

        mScoreList.set(index, score);
    }

    protected void resetScoreAtIndex(int index) {
        // Clears the score and removes both marker categories from the question, so a following
        // recordScoreAtIndex leaves only one of them.
        DisplayUnit displayUnit = mQuestionList.get(index);
        ArrayList<String> categories = new ArrayList<>();

        if (mQuizOptions.rightCategory != null)
            categories.add(mQuizOptions.rightCategory);

        if (mQuizOptions.wrongCategory != null)
            categories.add(mQuizOptions.wrongCategory);

        if (categories.size() > 0)
            mCatalog.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);

        mScoreList.set(index, null);
    }

    protected boolean hasScoreAtIndex(int index) {
        return (mScoreList.get(index) != null);
    }

    protected int getTotalScore() {
        int totalScore = 0;
        for (Number score : mScoreList) {
            // Sums only right answers, skipping null (unscored) and -1 (wrong). Scores 3, -1,
            // null, 2 give 5.
            if (score != null && score.intValue() != -1)
                totalScore += score.intValue();
        }

        return totalScore;
    }

    protected int getRightAnswerCount() {
        int rightAnswerCount = 0;
        for (Number score : mScoreList) {
            // Counts scored questions whose score is not -1; scores 3, -1, null, 2 give 2.
            if (score != null && score.intValue() != -1)
                rightAnswerCount++;
        }

        return rightAnswerCount;
    }

    protected int getWrongAnswerCount() {
        int wrongAnswerCount = 0;
        for (Number score : mScoreList) {
            // Counts -1 scores; unscored questions count as neither right nor wrong.
            if (score != null && score.intValue() == -1)
                wrongAnswerCount++;
        }

        return wrongAnswerCount;
    }

    protected void presentQuizViewForDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog, String target) {
        // Presents the quiz container for the target only when one is not already showing, so
        // repeated quiz actions reuse the open view. Any other target presents nothing.
        if (target.equals("page")) {
            if (!(getTopmostStoreView() instanceof StorePageBaseView))
                presentPageViewForDisplayUnit(displayUnit, catalog);
        }
        else if (target.equals("detail")) {
            if (getTopmostContainerView().getDetailStack().size() == 0)
                presentDetailViewForDisplayUnit(displayUnit, catalog, null);
        }
        else if (target.equals("popup")) {
            if (!(getTopmostStoreView() instanceof StorePopupBaseView))
                presentPopupViewForDisplayUnit(displayUnit, catalog);
        }
    }

    protected void updownPageViewForNextQuestion(final boolean upward) {
        // Slides a new page view in for the next question in up-down play. The new view starts one
        // screen below when upward is true and one screen above otherwise, then animates to the
        // origin.
        final StorePageBaseView newPageView = (StorePageBaseView) BaseKit.loadFromXmlForClass(getClassForPageView());
        final StorePageBaseView lastPageView = (StorePageBaseView) getTopmostContentView();

        StoreBaseView sourceView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        // An empty 300 ms animation acts as a timer: when it ends, the previous page view is
        // removed from the screen and from mContainerStack.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
            }
        }, new RunBlock() {
            @Override
            public void run(Object object) {
                lastPageView.removeFromSuperview();
                mContainerStack.remove(0);
            }
        });

        lastPageView.didDisappear();

        newPageView.setFrame(new Rect(0, (upward ? 1 : -1) * getRootView().getBounds().height, getRootView().getBounds().width, getRootView().getBounds().height));
        newPageView.setDelegate(this);
        newPageView.setHostView(sourceView);
        newPageView.setLayout(mCatalogView.getLayout());
        newPageView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
        newPageView.didAppear();

        // Added before gotoNextQuestion runs, so the next question is loaded while the new view is
        // on the stack.
        getRootView().addView(newPageView);
        mContainerStack.add(newPageView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                newPageView.setFrame(new Rect(0, 0, getRootView().getBounds().width, getRootView().getBounds().height));
            }
        });
    }

    protected void updownDetailViewForNextQuestion(final boolean upward) {
        // Detail-view counterpart of updownPageViewForNextQuestion. The new detail view slides
        // within the container's detail area, and the old one leaves the detail stack after 300
        // ms.
        final StoreContainerView containerView = getTopmostContainerView();
        final StoreDetailBaseView newDetailView = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(getClassForDetailView());
        final StoreDetailBaseView lastDetailView = (StoreDetailBaseView) NSArray.getLastObject(containerView.getDetailStack());

        StoreBaseView sourceView = StoreBaseView.getStoreViewForDescendant(mActionDispatcher.getView());

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
            }
        }, new RunBlock() {
            @Override
            public void run(Object object) {
                lastDetailView.removeFromSuperview();
                containerView.getDetailStack().remove(0);
            }
        });

        lastDetailView.didDisappear();

        newDetailView.setFrame(new Rect(0, (upward ? 1 : -1) * containerView.getDetailContainer().getBounds().height, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
        newDetailView.setDelegate(this);
        newDetailView.setHostView(sourceView);
        newDetailView.setLayout(mCatalogView.getLayout());
        newDetailView.setDisplayUnit(mQuizDisplayUnit, mCatalog);
        newDetailView.didAppear();

        containerView.getDetailContainer().addView(newDetailView);
        containerView.getDetailStack().add(newDetailView);

        gotoNextQuestion();

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                newDetailView.setFrame(new Rect(0, 0, containerView.getDetailContainer().getBounds().width, containerView.getDetailContainer().getBounds().height));
            }
        });
    }

    // Config

    private class QuizSource {
        /**
         * Category filter; null means units are taken from the whole collection.
         */
        public ArrayList<String> categories;
        /**
         * Upper bound on units taken; Integer.MAX_VALUE when the configured value is 0 or empty.
         */
        public int maxCount;
        /**
         * Null keeps the catalog's own order.
         */
        public CatalogSortRule sortRule;
    }

    protected ArrayList<DisplayUnit> getDisplayUnitsForParams(PapyrusActionParams actionParams) {
        // Returns null when the params name no collection. Otherwise it concatenates each source's
        // units in source order without removing duplicates, so a unit matched by two sources
        // appears twice.
        String collectionName = actionParams.valueForProperty("collection", null);
        if (collectionName == null)
            return null;

        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        ArrayList<QuizSource> sources = getQuizSourcesForParams(actionParams);

        for (QuizSource source : sources) {
            if (source.categories != null) {
                int numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, source.categories);
                // Each source reads from index 0 of its filtered and sorted set, capped at the
                // smaller of maxCount and the available count. For example, maxCount 10 with 4
                // matching units takes 4.
                int actualMaxCount = Math.min(source.maxCount, numberOfDisplayUnits);

                if (source.sortRule != null)
                    displayUnits.addAll(mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(new NSRange(0, actualMaxCount), collectionName, source.categories, source.sortRule));
                else
                    displayUnits.addAll(mCatalog.getDisplayUnitsAtRangeInCollectionOfNameForCategories(new NSRange(0, actualMaxCount), collectionName, source.categories));
            }
            else {
                int numberOfDisplayUnits = mCatalog.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                int actualMaxCount = Math.min(source.maxCount, numberOfDisplayUnits);

                if (source.sortRule != null)
                    displayUnits.addAll(mCatalog.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(new NSRange(0, actualMaxCount), collectionName, source.sortRule));
                else
                    displayUnits.addAll(mCatalog.getDisplayUnitsAtRangeInCollectionOfName(new NSRange(0, actualMaxCount), collectionName));
            }
        }

        return displayUnits;
    }

    /**
     * Settings for one quiz run, read from the action parameters by getQuizOptionsForParams.
     */
    private class QuizOptions {
        public String alternateName;
        public boolean continuousMode;
        public boolean showsInstantAnswer;
        public boolean allowsRetry;
        public int countPerPage;
        public boolean autoplay;
        /**
         * Compared with elapsed Date milliseconds in handleDateTimer and the expire-time delegate;
         * zero or less disables the limit.
         */
        public double limitTime;
        /**
         * Passed to showInstantAnswer; a value of zero or less is replaced by 1.
         */
        public double instantAnswerTime;
        public QuizPlayType playType;
        public String rightCategory;
        public String wrongCategory;
        public String formIdentifier;
        public String actionWhenExpired;
        public HashMap<String, Object> paramsWhenExpired;
        public String scriptWhenExpired;
        public String formWhenExpired;
    }

    protected QuizOptions getQuizOptionsForParams(PapyrusActionParams actionParams) {
        QuizOptions quizOptions = new QuizOptions();
        quizOptions.alternateName = actionParams.valueForProperty("alternate-name");
        quizOptions.continuousMode = actionParams.boolValueForProperty("continuous-mode", false);
        quizOptions.showsInstantAnswer = actionParams.boolValueForProperty("shows-instant-answer", false);
        quizOptions.allowsRetry = actionParams.boolValueForProperty("allows-retry", false);
        // Defaults to one question per page; all page stepping and page sizes use this width.
        quizOptions.countPerPage = actionParams.intValueForProperty("count-per-page", 1);
        quizOptions.autoplay = actionParams.boolValueForProperty("autoplay", false);
        quizOptions.limitTime = actionParams.timeIntervalForProperty("limit-time");
        quizOptions.instantAnswerTime = actionParams.timeIntervalForProperty("instant-answer-time");
        quizOptions.playType = getQuizPlayTypeForParams(actionParams);
        quizOptions.rightCategory = actionParams.valueForProperty("right-category");
        quizOptions.wrongCategory = actionParams.valueForProperty("wrong-category");
        quizOptions.formIdentifier = actionParams.valueForProperty("form");
        quizOptions.actionWhenExpired = actionParams.valueForProperty("action-when-expired");
        quizOptions.paramsWhenExpired = actionParams.paramsForProperty("params-when-expired");
        quizOptions.scriptWhenExpired = actionParams.valueForProperty("script-when-expired");
        quizOptions.formWhenExpired = actionParams.valueForProperty("form-when-expired");

        return quizOptions;
    }

    public enum QuizPlayType { Normal, UpDown }

    protected QuizPlayType getQuizPlayTypeForParams(PapyrusActionParams actionParams) {
        // Only the exact value updown selects up-down play. Anything else, including a missing
        // value, gives normal play.
        String typeString = actionParams.valueForProperty("play-type");
        if (typeString != null && typeString.equals("updown"))
            return QuizPlayType.UpDown;

        return QuizPlayType.Normal;
    }

    protected ArrayList<QuizSource> getQuizSourcesForParams(PapyrusActionParams actionParams) {
        ArrayList<QuizSource> sources = new ArrayList<>();

        // Reads numbered sources source-1, source-2 and so on, stopping at the first missing
        // number. With only source-1 and source-3 present, source-3 is never read.
        for (int i = 1; ; i++) {
            String key = String.format("source-%d", i);
            String value = actionParams.valueForProperty(key);

            if (value == null)
                break;

            // Each source has four semicolon-separated fields: categories, max count, sort key and
            // sort order, e.g. easy,hard;10;level;ascending. A value with any other field count is
            // skipped, but later numbers are still read.
            ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ";");
            if (components.size() != 4)
                continue;

            QuizSource quizSource = new QuizSource();
            quizSource.categories = categoriesForValue(components.get(0).trim());
            quizSource.maxCount = maxCountForValue(components.get(1).trim());
            quizSource.sortRule = getSortRuleForValues(new ArrayList<>(components.subList(2, 4)));

            sources.add(quizSource);
        }

        // When no numbered source is valid, one source is built from the flat categories,
        // max-count, sortkey, sortorder and random properties.
        if (sources.size() == 0) {
            QuizSource quizSource = new QuizSource();
            quizSource.categories = categoriesForValue(actionParams.valueForProperty("categories", ""));
            quizSource.maxCount = maxCountForValue(actionParams.valueForProperty("max-count", "0"));
            quizSource.sortRule = getSortRuleForParams(actionParams);
            sources.add(quizSource);
        }

        return sources;
    }

    protected CatalogSortRule getSortRuleForParams(PapyrusActionParams actionParams) {
        String sortKey = actionParams.valueForProperty("sortkey", "");
        StoreCatalog.ShowcaseSortOrder sortOrder = sortOrderForValue(actionParams.valueForProperty("sortorder", ""));

        // random set to true overrides any sortorder.
        if (actionParams.boolValueForProperty("random", false))
            sortOrder = StoreCatalog.ShowcaseSortOrder.RANDOM;

        // With neither a key nor random order, no rule is needed; null then keeps the catalog
        // order.
        if (sortKey.length() <= 0 && sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM)
            return null;

        CatalogSortRule sortRule = new CatalogSortRule();
        sortRule.sortKey = sortKey;
        sortRule.sortOrder = sortOrder;

        return sortRule;
    }

    protected CatalogSortRule getSortRuleForValues(ArrayList<String> values) {
        // Same rule as getSortRuleForParams, built from the last two fields of a numbered source;
        // values needs at least two entries.
        String sortKey = values.get(0).trim();
        StoreCatalog.ShowcaseSortOrder sortOrder = sortOrderForValue(values.get(1).trim());

        if (sortKey.length() <= 0 && sortOrder != StoreCatalog.ShowcaseSortOrder.RANDOM)
            return null;

        CatalogSortRule sortRule = new CatalogSortRule();
        sortRule.sortKey = sortKey;
        sortRule.sortOrder = sortOrder;

        return sortRule;
    }

    protected DisplayUnit getQuestionForDisplayGroup(DisplayGroup group) {
        // Later puts override earlier ones: the quiz unit's data, then alternate-name, the page
        // group's data, the live status counters, and finally SUBTYPE. A status key present in the
        // group data is therefore replaced by the current count.
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(group.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "question");

        return new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
    }

    protected DisplayUnit getAnswerForDisplayGroup(DisplayGroup group) {
        // Same merge as getQuestionForDisplayGroup, tagged as answer.
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(group.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "answer");

        return new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
    }

    protected DisplayUnit getResultForDisplayUnit(DisplayUnit resultUnit) {
        // Merges the result unit's data over the quiz unit's in place of a page group, and carries
        // over the result unit's environment.
        HashMap<String, Object> dataDict = new HashMap<>(mQuizDisplayUnit.getDataDict());

        if (mQuizOptions.alternateName != null)
            dataDict.put("alternate-name", mQuizOptions.alternateName);

        dataDict.putAll(resultUnit.getDataDict());
        dataDict.putAll(getQuizStatus());
        dataDict.put("SUBTYPE", "result");

        DisplayUnit displayUnit = new DisplayUnit(mQuizDisplayUnit.getIdentifier(), "quiz", mQuizDisplayUnit.getOwner(), dataDict);
        displayUnit.setEnvironment(resultUnit.getEnvironment());

        return displayUnit;
    }

    protected int getLastQuestionForDisplayUnit(DisplayUnit displayUnit) {
        Number lastQuestion = NSDictionary.getNumberForKey(displayUnit.getDataDict(), "LAST_QUESTION");
        // Missing status means a fresh start at 0.
        return (lastQuestion != null) ? lastQuestion.intValue() : 0;
    }

    protected HashMap<String, String> getQuizStatus() {
        HashMap<String, String> quizStatus = new HashMap<>();

        int totalScore = getTotalScore();
        int rightAnswerCount = getRightAnswerCount();
        int wrongAnswerCount = getWrongAnswerCount();

        quizStatus.put("QUESTION_COUNT", NSString.getStringWithInteger(mQuestionList.size()));
        quizStatus.put("QUESTION_NUMBER", NSString.getStringWithInteger(mCurrentIndex + 1));
        // Both keys hold the 1-based index of the page's first question; continuous mode reads
        // LAST_QUESTION back as the index to resume at.
        quizStatus.put("LAST_QUESTION", NSString.getStringWithInteger(mCurrentIndex + 1));
        quizStatus.put("TOTAL_SCORE", NSString.getStringWithInteger(totalScore));
        quizStatus.put("RIGHT_ANSWER_COUNT", NSString.getStringWithInteger(rightAnswerCount));
        quizStatus.put("WRONG_ANSWER_COUNT", NSString.getStringWithInteger(wrongAnswerCount));
        // Counts every question not answered right, so wrong and unanswered ones are both
        // included. For example, 10 questions with 6 right, 3 wrong and 1 unscored give 4.
        quizStatus.put("INCOMPLETE_COUNT", NSString.getStringWithInteger(mQuestionList.size() - rightAnswerCount));

        return quizStatus;
    }

    protected ArrayList<String> categoriesForValue(String categoryString) {
        ArrayList<String> categories = new ArrayList<>();
        // Splits on commas and drops blank entries: " a, ,b " gives [a, b]. An empty or all-blank
        // string gives null, which means no category filter.
        String[] split = categoryString.split(",");

        for (String string : split) {
            String category = string.trim();
            if (category.length() > 0)
                categories.add(category);
        }

        if (categories.size() > 0)
            return categories;
        else
            return null;
    }

    protected int maxCountForValue(String countString) {
        if (countString.length() <= 0)
            countString = "0";

        int maxCount = NSString.integerValue(countString);

        // Empty input becomes 0, and 0 means no limit, so both end up as Integer.MAX_VALUE, while
        // "25" stays 25.
        if (maxCount == 0)
            maxCount = Integer.MAX_VALUE;

        return maxCount;
    }

    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String sortOrderString) {
        // Unknown or empty values give NOORDER.
        if (sortOrderString.equals("ascending"))
            return StoreCatalog.ShowcaseSortOrder.ASCENDING;
        else if (sortOrderString.equals("descending"))
            return StoreCatalog.ShowcaseSortOrder.DESCENDING;
        else if (sortOrderString.equals("random"))
            return StoreCatalog.ShowcaseSortOrder.RANDOM;
        else
            return StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    protected void performActionWhenExpired() {
        // Runs the configured expiry action with its params. The post action and post script start
        // right away, while the action itself, with optional popup or bottom sheet closing, is
        // deferred by 10 ms.
        if (mQuizOptions.actionWhenExpired != null) {
            final PapyrusDataActionParams actionParams = new PapyrusDataActionParams(NSDictionary.safeDictionary(mQuizOptions.paramsWhenExpired));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    // Fired through this controller with a null dispatcher, which didFireAction
                    // stores in mActionDispatcher.
                    didFireAction(mQuizOptions.actionWhenExpired, null, actionParams);
                    if (actionParams.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                    if (actionParams.boolValueForProperty("close-bottom-sheet", false))
                        dismissBottomSheetView();
                }
            });
            performPostActionForParams(actionParams, null);
            performPostScriptForParams(actionParams);
        }
    }

    protected void performScriptWhenExpired() {
        // Runs the expiry script on the topmost store view. When a form is configured, the script
        // runs only if that form validates, and the form's data is passed along. The script is
        // queued on mOperationQueue, not run inline.
        if (mQuizOptions.scriptWhenExpired != null) {
            final StoreBaseView topmostView = getTopmostStoreView();
            if (mQuizOptions.formWhenExpired == null || topmostView.validateFormDataForIdentifier(mQuizOptions.formWhenExpired)) {
                final HashMap<String, Object> formData = (mQuizOptions.formWhenExpired != null) ? topmostView.getFormDataForIdentifier(mQuizOptions.formWhenExpired) : null;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        topmostView.performScript(mQuizOptions.scriptWhenExpired, formData, true);
                    }
                };
                mOperationQueue.addOperation(runnable);
            }
        }
    }

    @Override
    protected void handleDateTimer() {
        super.handleDateTimer();

        // Limit checks run only while a quiz is timing; elapsed comes from Date in milliseconds,
        // so limitTime is compared as milliseconds.
        if (mQuizDate != null && mQuizOptions.limitTime > 0) {
            double elapsed = (new Date()).getTime() - mQuizDate.getTime();
            if (elapsed > mQuizOptions.limitTime) {
                performActionWhenExpired();
                performScriptWhenExpired();
                // Clearing the start time makes expiry fire only once and stops further checks.
                mQuizDate = null;
            }
        }
    }

    // ActionDispatcher

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams) {
        // Stored for every action, including those passed to the superclass; the up-down
        // transitions read its view to find the host store view.
        mActionDispatcher = actionDispatcher;

        // Starts a quiz. It validates the optional form in the view that fired the action, extends
        // the quiz unit in the catalog view, presents the target container, then starts the run.
        // The UI stays frozen from the request until the run has started.
        if (action.equals("quiz")) {
            String identifier = actionParams.valueForProperty("form");
            HashMap<String, Object> formData = null;

            if (identifier != null) {
                final StoreBaseView view = StoreBaseView.getStoreViewForDescendant(actionDispatcher.getView());
                // A form that fails validation stops the action before anything is requested.
                if (!view.validateFormDataForIdentifier(identifier))
                    return;

                formData = view.getFormDataForIdentifier(identifier);
            }

            final StoreCatalog catalog = getCatalogForParams(actionParams);
            final DisplayUnit displayUnit = getDisplayUnitForParams(actionParams, catalog);
            final String target = actionParams.valueForProperty("target", "detail");

            freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));

            getCatalogView().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object object) {
                    presentQuizViewForDisplayUnit(displayUnit, catalog, target);

                    String message = BKResources.getLocalizedString(R.string.info_loading, "불러오는 중...");
                    freezeWithMessage(message);

                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            // Reads mParamsToRetry and mFormDataToRetry; the 10 ms delayed start
                            // runs after the assignments below, so it uses this action's values.
                            startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                            unfreeze();
                        }
                    });
                }
            });

            mParamsToRetry = actionParams;
            mFormDataToRetry = formData;
            mQuizTarget = target;
        }
        else if (action.equals("quiz-next")) {
            // Unless force is set, moving on needs every question on the page scored or the answer
            // revealed. Otherwise the alert-message param, or a default localized message, is
            // shown.
            if (!actionParams.boolValueForProperty("force", false) && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = actionParams.valueForProperty("alert-message", null);
                if (message == null)
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                alertMessage(message);
                return;
            }
            // Only the page's first question is checked. If it has no answer, for example after
            // the answer was revealed without answering, every question on the page is recorded as
            // wrong before status is saved.
            if (!hasAnswerAtIndex(mCurrentIndex)) {
                int countInPage = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
                for (int i = mCurrentIndex; i < mCurrentIndex + countInPage; i++) {
                    recordAnswerAtIndex(i, false);
                    recordScoreAtIndex(i, false);
                }
            }
            saveQuizStatus();
            gotoNextQuestion();
        }
        else if (action.equals("quiz-prev")) {
            gotoPrevQuestion();
        }
        else if (action.equals("quiz-question")) {
            showQuestion();
        }
        else if (action.equals("quiz-answer")) {
            // Same marking as quiz-next, so revealing an unanswered page counts its questions as
            // wrong.
            if (!hasAnswerAtIndex(mCurrentIndex)) {
                int countInPage = Math.min(mQuestionList.size() - mCurrentIndex, mQuizOptions.countPerPage);
                for (int i = mCurrentIndex; i < mCurrentIndex + countInPage; i++) {
                    recordAnswerAtIndex(i, false);
                    recordScoreAtIndex(i, false);
                }
            }
            saveQuizStatus();
            showAnswer();
        }
        else if (action.equals("quiz-finish")) {
            if (!actionParams.boolValueForProperty("force", false) && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = actionParams.valueForProperty("alert-message", null);
                if (message == null)
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                alertMessage(message);
                return;
            }
            // Outside continuous mode, every question not yet reached is scored wrong: from the
            // current page if its first question is unanswered, otherwise from the next page. With
            // 10 questions, one per page, and index 4 answered, indexes 5 to 9 are marked; on an
            // answered last page nothing is marked.
            if (!mQuizOptions.continuousMode) {
                int position = hasAnswerAtIndex(mCurrentIndex) ? getNextQuestion() : mCurrentIndex;
                if (position != BaseKit.NotFound) {
                    for (int i = position; i < mQuestionList.size(); i++) {
                        recordAnswerAtIndex(i, false);
                        recordScoreAtIndex(i, false);
                    }
                }
            }
            DisplayUnit resultUnit;
            // A display unit named in the params supplies the result content; otherwise the quiz
            // unit itself is used.
            DisplayUnit lastUnit = getDisplayUnitForParams(actionParams, getCatalogForParams(actionParams));
            if (lastUnit != null)
                resultUnit = lastUnit;
            else
                resultUnit = mQuizDisplayUnit;
            saveQuizStatus();
            showResultWithDisplayUnit(resultUnit);
            // Stops the time limit so expiry cannot fire after the result is shown.
            mQuizDate = null;
        }
        else if (action.equals("quiz-submit")) {
            if (!actionParams.boolValueForProperty("force", false) && !canGotoNextQuestion() && !mAnswerRevealed) {
                String message = actionParams.valueForProperty("alert-message", null);
                if (message == null)
                    message = BKResources.getLocalizedString(R.string.msg_quiz_001, "문제를 풀어주세요.");
                alertMessage(message);
                return;
            }
            // Posts the merged form data of the whole run to url and schedules any done action and
            // script; without url the action does nothing.
            Uri updateURL = actionParams.URLForProperty("url");
            if (updateURL != null) {
                submitFormDataToURLWithParams(getTotalFormData(), updateURL, actionParams);
                scheduleActionWhenDoneWithParams(actionParams);
                scheduleScriptWhenDoneWithParams(actionParams);
            }
        }
        else if (action.equals("quiz-retry")) {
            // Restarts with the params and form data saved by the last quiz action, without
            // extending or presenting again. The start is deferred 10 ms while the UI is frozen.
            final StoreCatalog catalog = getCatalogForParams(mParamsToRetry);
            final DisplayUnit displayUnit = getDisplayUnitForParams(mParamsToRetry, catalog);

            freezeWithMessage(BKResources.getLocalizedString(R.string.info_loading, "불러오는 중..."));

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    startQuizForDisplayUnitWithParams(displayUnit, mFormDataToRetry, mParamsToRetry);
                    unfreeze();
                }
            });
        }
        else if (action.equals("quiz-close")) {
            // A target of detail closes the detail view; any other target closes the page view.
            if (mQuizTarget.equals("detail"))
                dismissDetailView();
            else
                dismissPageView();
        }
        else {
            super.didFireAction(action, actionDispatcher, actionParams);
        }
    }

    // QuizView.Delegate

    @Override
    public HashMap<String, String> getEnvironmentForQuizView(StoreBaseView storeView) {
        // Supplies the live status counters only after a quiz has started.
        return (mQuizDisplayUnit != null) ? getQuizStatus() : null;
    }

    @Override
    public boolean isQuizStartedForQuizView(StoreBaseView storeView) {
        return (mQuizDisplayUnit != null);
    }

    @Override
    public void quizViewDidAnswerForObjects(StoreBaseView storeView, ArrayList<PapyrusObject> objects, boolean answerIsRight) {
        // Answers for questions not on the current page record nothing, though autoplay and status
        // saving below still run.
        int index = getIndexOfQuestionForObjects(objects);
        if (index != BaseKit.NotFound) {
            if (mQuizOptions.formIdentifier != null) {
                HashMap<String, Object> formData = storeView.getFormDataForIdentifier(mQuizOptions.formIdentifier);

                // Form data is stored on the first answer, and replaced on later answers only when
                // retry is allowed.
                if (!hasFormDataAtIndex(index) || mQuizOptions.allowsRetry) {
                    if (hasFormDataAtIndex(index))
                        resetFormDataAtIndex(index);

                    if (formData != null)
                        recordFormDataAtIndex(index, formData);
                }
            }

            // The answer follows the same first-answer-or-retry rule.
            if (!hasAnswerAtIndex(index) || mQuizOptions.allowsRetry) {
                if (hasAnswerAtIndex(index))
                    resetAnswerAtIndex(index);

                recordAnswerAtIndex(index, answerIsRight);
            }

            // The score is re-recorded on every answer unless instant answers are shown, in which
            // case the first score stands. Resetting first removes both marker categories, so only
            // the new one remains.
            if (!hasScoreAtIndex(index) || !mQuizOptions.showsInstantAnswer){
                if (hasScoreAtIndex(index))
                    resetScoreAtIndex(index);

                recordScoreAtIndex(index, answerIsRight);
            }

            if (mQuizOptions.showsInstantAnswer) {
                // Instant feedback lasts instantAnswerTime, or 1 when that is not above zero.
                double duration = (mQuizOptions.instantAnswerTime > 0) ? mQuizOptions.instantAnswerTime : 1;
                ((QuizBaseView.Impl) storeView).showInstantAnswer(answerIsRight, duration);
            }
        }

        // In autoplay, a fully answered page moves on after 200 ms: to the result screen on the
        // last page, otherwise to the next page. Status is saved right away in both cases, before
        // the delayed move.
        if (mQuizOptions.autoplay && isQuestionAnswered()) {
            if (!hasMoreQuestions()) {
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        showResultWithDisplayUnit(mQuizDisplayUnit);
                    }
                });

                saveQuizStatus();
                return;
            }
            else {
                BaseKit.performBlockAfterDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        gotoNextQuestion();
                    }
                });
            }
        }

        saveQuizStatus();
    }

    @Override
    public void quizViewDidSwipeWithGestureRecognizer(StoreBaseView storeView, UIGestureRecognizer gestureRecognizer) {
        UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer) gestureRecognizer;

        // Handles swipes only in up-down play and not on the result screen. A swipe up answers the
        // current question right; any other direction answers it wrong.
        if (mQuizOptions.playType == QuizPlayType.UpDown && !mShowsResult) {
            final boolean answerIsRight = (swipeRecognizer.getDirection() == UISwipeGestureRecognizer.SwipeGestureDirection.UP);
            final int index = mCurrentIndex;

            if (mQuizOptions.formIdentifier != null) {
                HashMap<String, Object> formData = storeView.getFormDataForIdentifier(mQuizOptions.formIdentifier);
                if (formData != null)
                    recordFormDataAtIndex(index, formData);
            }

            // Unlike tapped answers, a swipe always overwrites the current question's answer and
            // score, whatever the retry and instant-answer settings.
            recordAnswerAtIndex(index, answerIsRight);
            recordScoreAtIndex(index, answerIsRight);

            // In autoplay, the next page slides in from the side matching the swipe. In this
            // method, status is saved only when the last page leads to the result.
            if (mQuizOptions.autoplay && isQuestionAnswered()) {
                if (!hasMoreQuestions()) {
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            showResultWithDisplayUnit(mQuizDisplayUnit);
                        }
                    });
                    saveQuizStatus();
                }
                else {
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run() {
                            updownPageViewForNextQuestion(answerIsRight);
                        }
                    });
                }
            }
        }
    }

    @Override
    public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource) {
        double expireTime = 0;

        if (timeSource.equals("quiz")) {
            double elapsed = 0;

            if (mQuizDate != null)
                elapsed = (new Date()).getTime() - mQuizDate.getTime();

            // Remaining time, or 0 once the limit has passed or for any source other than quiz.
            // With limit 60000 and 15000 elapsed, it gives 45000. With no start time, the full
            // limit is returned.
            if (mQuizOptions.limitTime > elapsed)
                expireTime = mQuizOptions.limitTime - elapsed;
        }

        return expireTime;
    }

    @Override
    public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource) {
        // Reports the configured limit for any time source, or 0 before a quiz has options.
        return (mQuizOptions != null) ? mQuizOptions.limitTime : 0;
    }

    @Override
    public void release() {
        super.release();
    }

}

/*
 * Draws a multiple-choice question and lets the reader pick one option by tapping. setObject fills
 * the choice list, texts, images, font and spacing under a layout lock. commitLayout then computes
 * one text rectangle and one symbol rectangle per choice and resizes the view to enclose them,
 * with an optional number column to the left and blank text above. onDraw paints from those
 * rectangles, overlaying the choice image on the selected symbol and the answer image on the
 * correct one when answers are shown. The selected index is the state passed through the
 * state-params methods and is compared with the answer property as choice-N.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSParagraphStyle.NSLineBreakMode;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusChoicesView extends PapyrusInputControl {

    private String mBlankText;
    private String mNumber;
    private UIFont mFont;
    /**
     * Area the view lays itself out in; its width limits wrapping and, with blank text, its edges
     * clamp the origin.
     */
    private Rect mBoundary;
    private float mParagraphSpacing;
    private float mLineSpacing;
    private int mTextColor;
    private ArrayList<PapyrusChoice> mChoiceArray;
    /**
     * Parallel to mChoiceArray and rebuilt by recalcLayout; drawing and hit tests index these
     * lists by choice position.
     */
    private ArrayList<Rect> mChoiceRects;
    private ArrayList<Rect> mSymbolRects;
    private NSLineBreakMode mLineBreakMode;
    /**
     * While true, setters that change geometry skip recalcLayout, so several can be applied before
     * one commitLayout.
     */
    private boolean mLockLayout;

    private String mAnswer;

    private UIImage mChoiceImage;
    private UIImage mAnswerImage;
    /**
     * Zero-based index of the selected choice, or BaseKit.NotFound when nothing is selected.
     */
    private int mChoiceIndex;
    private boolean mShowsAnswer;

    /**
     * Estimates the view size from properties alone, using the same measuring rules as
     * recalcLayout but wrapping against the parent bounds. Example: with a 30-wide number, gap g,
     * choices of 100x20 and 80x30 and paragraph spacing 4, the height is (20+4)+(30+4)+8 = 66 and
     * the width is 30+g+100+8, rounded up.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect parentBound) {
        ArrayList<PapyrusChoice> choiceArray = PapyrusChoice.getChoicesWithHelper(objectHelper);
        String blankText = objectHelper.valueForProperty("blank-text", null);
        String number = objectHelper.valueForProperty("number", null);
        UIFont font = objectHelper.resolveFontForProperty("font", "1");
        float lineSpacing = objectHelper.resolveLengthForProperty("line-spacing");
        NSLineBreakMode lineBreakMode = objectHelper.lineBreakModeForProperty("line-break-mode", NSLineBreakMode.WordWrapping);

        /* Make bounding rectangle */
        Size size = parentBound.size();
        float paragraphSpacing = objectHelper.getParagraphSpacing();
        float spacingBetweenNumberAndChoice = 0.0f;

        float numberWidth = 0.0f;

        if (number != null) {
            Size numberSize = NSString.getSizeWithFont(number, font);

            numberWidth = numberSize.width;

            spacingBetweenNumberAndChoice = DisplayUtils.DP2PX(10.0f);
            // Choice text wraps within the width left after the number column and its DP2PX(10)
            // gap.
            size.width -= (numberSize.width + spacingBetweenNumberAndChoice);
        }

        /* Calculate all choice frames */
        float offsetY = 0.0f;
        float maxChoiceWidth = 0.0f;

        for (PapyrusChoice choice : choiceArray) {
            Size choiceSize = NSString.getBoundingSize(choice.getFullText(), size, font, lineSpacing, lineBreakMode);

            maxChoiceWidth = Math.max(maxChoiceWidth, choiceSize.width);
            offsetY += (choiceSize.height + paragraphSpacing);
        }

        /* Calculate size of the bounding rectangle */
        float boundingWidth = spacingBetweenNumberAndChoice + numberWidth + maxChoiceWidth;
        float boundingHeight = offsetY;

        if (blankText != null) {
            Size blankSize = NSString.getBoundingSize(blankText, size, font, lineSpacing, lineBreakMode);
            // When blank text is present, the result is at least as wide as the blank text.
            boundingWidth = Math.max(boundingWidth, blankSize.width);
            // Blank text adds its wrapped height plus one paragraph spacing to the choices'
            // height.
            boundingHeight += (blankSize.height + paragraphSpacing);
        }

        // Paragraph spacing is added on both sides as padding before rounding up.
        return new Size(boundingWidth + paragraphSpacing * 2, boundingHeight + paragraphSpacing * 2).ceil();
    }

    public PapyrusChoicesView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Clears the will-not-draw flag so that onDraw is invoked for this view.
        setWillNotDraw(false);

        mChoiceArray = new ArrayList<>();
        mChoiceRects = new ArrayList<>();
        mSymbolRects = new ArrayList<>();
        mTextColor = Color.argb(255, 0, 0, 0);
        mLineBreakMode = NSLineBreakMode.WordWrapping;
        // Starts with no selection.
        mChoiceIndex = BaseKit.NotFound;

        initTapRecognizer();
    }

    protected void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        // A single tap calls didTapWithGestureRecognizer; as the delegate, this view also decides
        // through gestureRecognizerShouldReceiveTouch which touches the recognizer gets.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /* Draw Blank-text */
        if (mBlankText != null) {
            NSString.drawAtPoint(mBlankText, canvas, getOriginForBlankText(), mFont, mTextColor);
        }

        /* Draw Number */
        if (mNumber != null) {
            NSString.drawAtPoint(mNumber, canvas, getOriginForNumber(), mFont, mTextColor);
        }

        /* Draw Choices */
        for (int choiceIndex = 0; choiceIndex < mChoiceArray.size(); choiceIndex++) {
            PapyrusChoice choice = mChoiceArray.get(choiceIndex);
            // Relies on recalcLayout having produced one rectangle per choice at the same index.
            Rect choiceRect = mChoiceRects.get(choiceIndex);

            NSString.drawInRect(choice.getFullText(), canvas, choiceRect, mFont, mTextColor, mLineSpacing, mLineBreakMode);
        }

        /* Draw Choice-Image or Answer-Image */
        if (mChoiceIndex != BaseKit.NotFound && mChoiceImage != null && mChoiceIndex < mSymbolRects.size()) {
            Rect imageRect = mSymbolRects.get(mChoiceIndex);
            UIImage.drawInRect(mChoiceImage, canvas, imageRect);
        }

        // When answers are shown, the answer image covers the symbol of the choice named by the
        // answer property.
        if (mShowsAnswer == true && mAnswerImage != null) {
            int answerIndex = getAnswerIndex();
            if (answerIndex < mSymbolRects.size()) {
                Rect imageRect = mSymbolRects.get(answerIndex);
                UIImage.drawInRect(mAnswerImage, canvas, imageRect);
            }
        }
    }

    @Override
    protected void didMoveToSuperview() {
        /* Recalculate layout when this view is actually inserted into super-view and shown on screen */
        if (this.getParent() != null) {
            // commitLayout skips recalculation while the view has no parent, so a view configured
            // while detached gets its layout here.
            recalcLayout();
            invalidate();
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The lock stops addChoice and the setters from recalculating before the font and boundary
        // are set, since recalcLayout reads both; commitLayout then does a single pass.
        lockLayout();
        {
            ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);

            for (PapyrusChoice choice : choices) {
                addChoice(choice);
            }

            setBlankText(valueForProperty("blank-text", null));
            setNumber(valueForProperty("number", null));

            setAnswer(valueForProperty("answer", null));

            setChoiceImage(imageForProperty("choice-image", false));
            setAnswerImage(imageForProperty("answer-image", false));

            setFont(helper.resolveFontForProperty("font", "1"));
            setBoundary(helper.getBoundary());
            setParagraphSpacing(helper.getParagraphSpacing());
            setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
            setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLineBreakMode));
            setTextColor(helper.colorForProperty("text-color", mTextColor));
        }
        commitLayout();
    }

    /**
     * Places every choice and symbol rectangle in view coordinates and sets the frame to enclose
     * them. Rows stack downward below the blank text, each shifted right by the number width, the
     * number gap and one paragraph spacing, and separated by paragraph spacing. A symbol rectangle
     * shares its row's origin but is only as large as the symbol text.
     */
    protected void recalcLayout() {
        Size size = mBoundary.size();
        float paragraphSpacing = mParagraphSpacing;
        float spacingBetweenNumberAndChoice = 0.0f;

        float leftBound = 0.0f;
        float topBound = 0.0f;
        float numberWidth = 0.0f;

        /* Calculate region reserved for Blank-Text */
        if (mBlankText != null) {
            Size blankSize = NSString.getSizeWithFont(mBlankText, mFont);
            // Here the blank text's height is its single-line font size, unlike the wrapped size
            // in getSizeWithHelper, and it reserves space at the top.
            topBound += (blankSize.height + paragraphSpacing);
        }

        /* Calculate region reserved for Number */
        if (mNumber != null) {
            Size numberSize = NSString.getSizeWithFont(mNumber, mFont);

            numberWidth = numberSize.width;

            spacingBetweenNumberAndChoice = DisplayUtils.DP2PX(10.0f);
            size.width -= (numberSize.width + spacingBetweenNumberAndChoice);
        }

        /* Calculate all choice frames */
        mChoiceRects.clear();
        // Both lists are cleared before rebuilding so they stay parallel to mChoiceArray.
        mSymbolRects.clear();

        float offsetY = topBound;
        float maxChoiceWidth = 0.0f;

        for (PapyrusChoice choice : mChoiceArray) {
            Size choiceSize = NSString.getBoundingSize(choice.getFullText(), size, mFont, mLineSpacing, mLineBreakMode);
            Size symbolSize = NSString.getSizeWithFont(choice.getSymbol(), mFont);
            mChoiceRects.add(new Rect(leftBound + numberWidth + spacingBetweenNumberAndChoice + paragraphSpacing, offsetY + paragraphSpacing, choiceSize.width, choiceSize.height));
            mSymbolRects.add(new Rect(leftBound + numberWidth + spacingBetweenNumberAndChoice + paragraphSpacing, offsetY + paragraphSpacing, symbolSize.width, symbolSize.height));

            maxChoiceWidth = Math.max(maxChoiceWidth, choiceSize.width);
            offsetY += (choiceSize.height + paragraphSpacing);
        }

        /* Calculate size of the bounding rectangle */
        float boundingWidth = numberWidth + spacingBetweenNumberAndChoice + maxChoiceWidth;
        float boundingHeight = offsetY;

        float originX = mBoundary.x;
        // The vertical position always follows the object's frame; only the horizontal one depends
        // on blank text.
        float originY = getObject().getFrame().y;

        if (mBlankText != null) {
            /* If Blank-text is set, recalculate origin to place object similar to Blank-text */
            float temporaryOriginX = getObject().getFrame().x - Math.max(boundingWidth - getObject().getFrame().width / 2.0f, 0.0f);
            // The origin shifts left from the object's x by how far the bounding width exceeds
            // half the object's width. For example, object x 200 and width 100 with bounding width
            // 180 gives 200 - 130 = 70. The result is then kept at least one gap right of the
            // boundary's left edge.
            float objectLeftMargin = spacingBetweenNumberAndChoice;
            originX = Math.max(temporaryOriginX, mBoundary.x + objectLeftMargin);

            /* Slide origin to left if object goes out of right border */
            float objectRightBound = mBoundary.getMaxX() - spacingBetweenNumberAndChoice;
            // Caps the origin so the bounding width ends one gap inside the boundary's right edge.
            originX = Math.min(originX, objectRightBound - boundingWidth);
        }

        // The frame adds paragraph-spacing padding on each side, matching getSizeWithHelper.
        setFrame(new Rect(originX, originY, boundingWidth + paragraphSpacing * 2, boundingHeight + paragraphSpacing * 2));
    }

    /**
     * Returns the object's x in this view's coordinates, so the blank text stays where the object
     * sits even after recalcLayout moves the view.
     */
    protected Point getOriginForBlankText() {
        float objectRectX = getObject().getFrame().x;
        float viewRectX = getFrame().x;
        return new Point(objectRectX - viewRectX, 0.0f);
    }

    /**
     * The number aligns with the top of the first choice row, or with the view origin when there
     * are no choices.
     */
    protected Point getOriginForNumber() {
        if (mChoiceRects.size() > 0) {
            return new Point(0.0f, mChoiceRects.get(0).y);
        }
        return new Point(0.0f, 0.0f);
    }

    /**
     * Parses the 1-based N from an answer such as 'choice-3' and returns it 0-based (2). Returns
     * BaseKit.NotFound when there is no answer or no match.
     */
    protected int getAnswerIndex() {
        if (mAnswer != null) {
            String regex = "choice-([1-9][0-9]*)";
            int rangeIndex = 1;
            String answer = NSString.searchStringWithPattern(mAnswer, regex, rangeIndex);
            if (answer != null) {
                return NSString.integerValue(answer) - 1;
            }
        }
        return BaseKit.NotFound;
    }

    public void setBoundary(Rect boundary) {
        mBoundary = boundary;
    }

    public Rect getBoundary() {
        return mBoundary;
    }

    public void setParagraphSpacing(float paragraphSpacing) {
        mParagraphSpacing = paragraphSpacing;
    }

    public float getParagraphSpacing() {
        return mParagraphSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        mLineSpacing = lineSpacing;
    }

    public float getLineSpacing() {
        return mLineSpacing;
    }

    public void setBlankText(String blankText) {
        mBlankText = blankText;

        // Each geometry setter recalculates and redraws at once unless a layout lock is held.
        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public String getBlankText() {
        return mBlankText;
    }

    public void setNumber(String number) {
        mNumber = number;

        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public String getNumber() {
        return mNumber;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setChoiceImage(UIImage choiceImage) {
        // Releases the previous image before keeping the retained new one, pairing with the
        // releases in release().
        releaseImage(mChoiceImage);
        mChoiceImage = retainImage(choiceImage);

        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public UIImage getChoiceImage() {
        return mChoiceImage;
    }

    public void setAnswerImage(UIImage answerImage) {
        releaseImage(mAnswerImage);
        mAnswerImage = retainImage(answerImage);

        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public UIImage getAnswerImage() {
        return mAnswerImage;
    }

    /**
     * Font, colour, boundary, spacing and line-break changes do not recalculate layout; they take
     * effect on the next recalcLayout.
     */
    public void setFont(UIFont font) {
        mFont = font;
        invalidate();
    }

    public UIFont getFont() {
        return mFont;
    }

    public void setLineBreakMode(NSLineBreakMode lineBreakMode) {
        mLineBreakMode = lineBreakMode;
    }

    public NSLineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void resetChoices() {
        mChoiceArray.clear();

        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public void addChoice(PapyrusChoice choice) {
        mChoiceArray.add(choice);

        if (mLockLayout == false) {
            recalcLayout();
            invalidate();
        }
    }

    public void lockLayout() {
        mLockLayout = true;
    }

    /**
     * Recalculates only when attached to a parent, leaving detached views to didMoveToSuperview;
     * the lock is cleared in either case.
     */
    public void commitLayout() {
        if (this.getParent() != null) {
            recalcLayout();
            invalidate();
        }
        mLockLayout = false;
    }

    @Override
    public void setStateParams(HashMap<String, Object> stateParams) {
        // A missing choice key keeps the current selection but still redraws.
        Number objectAtChoice = NSDictionary.getNumberForKey(stateParams, "choice");
        if (objectAtChoice != null)
            mChoiceIndex = objectAtChoice.intValue();

        invalidate();
    }

    @Override
    public void resetStateParams() {
        mChoiceIndex = BaseKit.NotFound;
        invalidate();
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Returns null rather than an empty map when nothing is selected.
        if (mChoiceIndex != BaseKit.NotFound) {
            return new HashMap<String, Object>() {
                {
                    put("choice", mChoiceIndex);
                }
            };
        }
        return null;
    }

    @Override
    public void setAnswerVisible(boolean answerVisible) {
        mShowsAnswer = answerVisible;
        invalidate();
    }

    @Override
    public boolean isRightAnswer() {
        // The 0-based selection becomes the 1-based literal the answer uses, so index 2 must equal
        // 'choice-3' exactly.
        String choiceLiteral = String.format("choice-%d", mChoiceIndex + 1);
        return mAnswer != null && mAnswer.equals(choiceLiteral);
    }

    @Override
    public boolean isWrongAnswer() {
        String choiceLiteral = String.format("choice-%d", mChoiceIndex + 1);
        // Reports wrong whenever no answer is set or the answer differs, making it the negation of
        // isRightAnswer.
        return mAnswer == null || !mAnswer.equals(choiceLiteral);
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        Point location = gestureRecognizer.getLocationInView(this);
        // Each choice rectangle grows by half the paragraph spacing on every side, so the gap
        // between rows is split between neighbours; touches outside all choices are refused.
        float spacingForInflation = mParagraphSpacing / 2.0f;
        for (int choiceIndex = 0; choiceIndex < mChoiceArray.size(); choiceIndex++) {
            Rect choiceRect = mChoiceRects.get(choiceIndex);
            choiceRect = choiceRect.inset(-spacingForInflation, -spacingForInflation);
            if (choiceRect.contains(location)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        Point location = gestureRecognizer.getLocationInView(this);
        float spacingForInflation = mParagraphSpacing / 2.0f;
        for (int choiceIndex = 0; choiceIndex < mChoiceArray.size(); choiceIndex++) {
            Rect choiceRect = mChoiceRects.get(choiceIndex);
            choiceRect = choiceRect.inset(-spacingForInflation, -spacingForInflation);
            if (choiceRect.contains(location)) {
                // Tapping the selected choice clears the selection, and tapping another choice
                // selects it; only the first matching rectangle counts.
                if (mChoiceIndex == choiceIndex) {
                    mChoiceIndex = BaseKit.NotFound;
                }
                else {
                    mChoiceIndex = choiceIndex;
                }
                invalidate();
                didChangeState();
                break;
            }
        }
    }

    @Override
    public void release() {
        super.release();

        // Each image is cleared after release so later setters have nothing left over to release.
        releaseImage(mChoiceImage);
        mChoiceImage = null;

        releaseImage(mAnswerImage);
        mAnswerImage = null;
    }

}

/*
 * Wraps a keyword text field, a clear button and decorative images into a search bar that reports
 * to a Delegate. After inflation, the child views are looked up by tag and the bar registers
 * itself as the text field's delegate. Pressing return or calling search() sends the current text
 * to the delegate and drops keyboard focus. clear(), which the clear button also triggers,
 * notifies the delegate and then empties the field. These paths call the delegate without a check,
 * so setDelegate must come first.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchBarView extends BKView implements UITextField.Delegate
{
    public interface Delegate {
        void searchBarDidQueryKeyword(BKSearchBarView searchBarView, String keyword);
        void searchBarDidClearKeyword(BKSearchBarView searchBarView);
    }

    private Delegate mDelegate;

    protected UITextField mKeywordField;
    protected UIButton mClearButton;
    protected UIImageView mQueryIcon;
    protected UIImageView mBlankImageView;
    protected UIImageView mBackgroundView;

    public BKSearchBarView(Context context) {
        super(context);
    }

    public BKSearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKSearchBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BKSearchBarView(Context context, Rect contentRect) {
        super(context, contentRect);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        mKeywordField = findViewWithTag("keywordField");
        mClearButton = findViewWithTag("clearButton");
        mQueryIcon = findViewWithTag("queryIcon");
        mBlankImageView = findViewWithTag("blankImageView");
        mBackgroundView = findViewWithTag("backgroundView");
        mKeywordField.setDelegate(this);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setKeywordField(UITextField keywordField) {
        mKeywordField = keywordField;
    }

    public UITextField getKeywordField() {
        return mKeywordField;
    }
    public void setClearButton(UIButton clearButton) {
        mClearButton = clearButton;
    }

    public UIButton getClearButton() {
        return mClearButton;
    }

    public void setQueryIcon(UIImageView queryIcon) {
        mQueryIcon = queryIcon;
    }

    public UIImageView getQueryIcon() {
        return mQueryIcon;
    }

    public void setBlankImageView(UIImageView blankImageView) {
        mBlankImageView = blankImageView;
    }

    public View getBlankImageView() {
        return mBlankImageView;
    }

    public void setBackgroundView(UIImageView backgroundView) {
        mBackgroundView = backgroundView;
    }

    public View getBackgroundView() {
        return mBackgroundView;
    }

    public void setKeyword(String keyword) {
        mKeywordField.setText(keyword);
    }

    public String getKeyword() {
        return mKeywordField.getText().toString();
    }

    /**
     * The delegate receives the keyword first, and only then does the field give up focus.
     */
    public void search() {
        mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());

        if (mKeywordField != null) {
            UIView.resignFirstResponder(mKeywordField);
        }
    }

    /**
     * The delegate is notified before the text is emptied, so getKeyword() inside the callback
     * still returns the old keyword.
     */
    public void clear() {
        mDelegate.searchBarDidClearKeyword(this);

        if (mKeywordField != null) {
            mKeywordField.setText(null);
        }
    }

    /**
     * Focus requests are redirected to the text field so that focusing the bar focuses its input;
     * without a field, the BKView behaviour applies.
     */
    @Override
    public boolean becomeFirstResponder() {
        if (mKeywordField != null) {
            return UIView.becomeFirstResponder(mKeywordField);
        }
        else {
            return super.becomeFirstResponder();
        }
    }

    @Override
    public boolean resignFirstResponder() {
        if (mKeywordField != null) {
            return UIView.resignFirstResponder(mKeywordField);
        }
        else {
            return super.resignFirstResponder();
        }
    }

    /**
     * Ignores the view argument and behaves exactly like clear().
     */
    public void clearButtonPressed(View view) {
        clear();
    }

    /**
     * Every edit is accepted unchanged.
     */
    public boolean textFieldShouldChangeCharactersInRange(UITextField textField, NSRange range, String replacementString) {
        return true;
    }

    /**
     * Works like search(), but drops focus through the field's own resignFirstResponder rather
     * than the static UIView helper, and returns true.
     */
    public boolean textFieldShouldReturn(UITextField textField) {
        mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());
        mKeywordField.resignFirstResponder();
        return true;
    }

    public void textFieldDidBeginEditing(UITextField textField) {

    }

    public void textFieldDidEndEditing(UITextField textField) {

    }
}

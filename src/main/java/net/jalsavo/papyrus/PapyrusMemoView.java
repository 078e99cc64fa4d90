/*
 * Shows a highlight's preview text above an editable note, with delete, share and done buttons
 * that pass their presses to a Delegate. loadFromXmlWithHighlight inflates the tablet or phone
 * layout and then fills both text views from the highlight. Subviews are found by tag in
 * onCreateView when no attributes are given, or in onInflateView, which also binds each button to
 * an action method by name. initSubviews and applyTheme rely on those fields already being set.
 * Theme and orientation are kept in fields and re-applied together, and setOrientation also lays
 * out the phone version again and records the note view's frame.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UITextView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusMemoView extends BKView {

    protected UIView mContentView;
    protected UIView mTitleBar;
    protected UILabel mTitleLabel;
    protected UITextView mPreviewView;
    protected UITextView mNoteTextView;
    protected UIButton mDoneButton;
    protected UIButton mDeleteButton;
    protected UIButton mShareButton;

    /**
     * Chooses the layout name from BaseKit.isTablet() and casts the loaded view, so each layout's
     * loaded view must be a PapyrusMemoView. The highlight is applied after loading because
     * setHighlight writes into text views that are found during inflation.
     */
    public static PapyrusMemoView loadFromXmlWithHighlight(PapyrusHighlight highlight) {
        PapyrusMemoView memoView;
        if (BaseKit.isTablet())
            memoView = (PapyrusMemoView)BaseKit.loadFromXml("memoview_tablet");
        else
            memoView = (PapyrusMemoView)BaseKit.loadFromXml("memoview_phone");
        memoView.setHighlight(highlight);
        return memoView;
    }

    public PapyrusMemoView(Context context) {
        super(context);
    }
    public PapyrusMemoView(Context context, Rect frame) { super(context, frame); }
    public PapyrusMemoView(Context context, AttributeSet attrs) { super(context, attrs); }
    public PapyrusMemoView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // The subviews are looked up here by tag alone only when the view is built without XML
        // attributes. With attributes, filling the fields is left to onInflateView.
        if (attrs == null) {
            mContentView = (UIView)findViewWithTag("contentView");
            mTitleBar = (UIView)findViewWithTag("titleBar");
            mTitleLabel = (UILabel)findViewWithTag("titleLabel");
            mPreviewView = (UITextView)findViewWithTag("previewView");
            mNoteTextView = (UITextView)findViewWithTag("noteTextView");
            mDeleteButton = (UIButton)findViewWithTag("deleteButton");
            mShareButton = (UIButton)findViewWithTag("shareButton");
            // The done button is stored under the tag closeButton, and both lookups use that tag.
            mDoneButton = (UIButton)findViewWithTag("closeButton");
        }
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Each lookup passes the expected class along with the tag. Every field is reassigned here
        // even if onCreateView already set it.
        mContentView = (UIView)findViewWithTag("contentView", UIView.class);
        mTitleBar = (UIView)findViewWithTag("titleBar", UIView.class);
        mTitleLabel = (UILabel)findViewWithTag("titleLabel", UILabel.class);
        mPreviewView = (UITextView)findViewWithTag("previewView", UITextView.class);
        mNoteTextView = (UITextView)findViewWithTag("noteTextView", UITextView.class);
        mDeleteButton = (UIButton)findViewWithTag("deleteButton", UIButton.class);
        mShareButton = (UIButton)findViewWithTag("shareButton", UIButton.class);
        mDoneButton = (UIButton)findViewWithTag("closeButton", UIButton.class);
        // Actions are bound by method name as a string, so renaming closeButtonPressed,
        // deleteButtonPressed or shareButtonPressed breaks these bindings without a compile error.
        mDoneButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
        mDeleteButton.addTargetWithAction(this, "deleteButtonPressed", UIControl.EventTouchUpInside);
        mShareButton.addTargetWithAction(this, "shareButtonPressed", UIControl.EventTouchUpInside);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Each title comes from a localized string resource, with the literal passed as the
        // fallback argument. Each font is looked up by view name and role, with the current font
        // passed as the fallback.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_memo, "메모"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MemoView", "TitleLabel", mTitleLabel.getFont()));

        mDeleteButton.setTitle(BKResources.getLocalizedString(R.string.label_delete, "삭제"), UIControl.StateNormal);
        mDeleteButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mDeleteButton.getTitleFont()));

        mShareButton.setTitle(BKResources.getLocalizedString(R.string.label_share, "공유"), UIControl.StateNormal);
        mShareButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mShareButton.getTitleFont()));

        mDoneButton.setTitle(BKResources.getLocalizedString(R.string.label_done, "완료"), UIControl.StateNormal);
        mDoneButton.setTitleFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mDoneButton.getTitleFont()));

        mPreviewView.setFont(BKResources.getLocalizedFont("MemoView", "PreviewText", mPreviewView.getFont()));
        mNoteTextView.setFont(BKResources.getLocalizedFont("MemoView", "NoteText", mNoteTextView.getFont()));
    }

    // -------------------------------------------------------------------------
    // MARK: - Set Up / Retrieve Views

    public interface Delegate {
        /**
         * Each callback receives this view, so one delegate can serve several memo views. The view
         * itself only reports the request and does not close, delete or share anything.
         */
        public void memoViewDidRequestToClose(PapyrusMemoView memoView);
        public void memoViewDidRequestToDelete(PapyrusMemoView memoView);
        public void memoViewDidRequestToShare(PapyrusMemoView memoView);
    }

    /**
     * Set with setDelegate. The action methods call it without a null check, so it must be set
     * before any button can be pressed.
     */
    protected Delegate mDelegate;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public View getContentView() {
        return mContentView;
    }

    public TextView getPreviewView() {
        return mPreviewView;
    }

    public UIButton getDeleteButton() {
        return mDeleteButton;
    }

    public UIButton getShareButton() {
        return mShareButton;
    }

    public UIButton getDoneButton() {
        return mDoneButton;
    }

    // -------------------------------------------------------------------------
    // MARK: - Applying Themes

    protected String mTheme;
    /**
     * Kept so that setTheme and setOrientation can each re-apply the theme with the other's last
     * value. Either may be null until it is first set.
     */
    protected PapyrusBook.Orientation mOrientation;

    /**
     * Applies the theme before the layout. The layout ends by saving the note frame, so every
     * orientation change refreshes mOriginFrameForNoteTextView.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    /**
     * Colors come from the shared theme data by index and theme name. The title bar and preview
     * share menu color 1, the content view uses 0 and the note view 2. The title and preview text
     * share label color 0.
     */
    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        mPreviewView.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPreviewView.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mNoteTextView.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mNoteTextView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));

        // All three buttons get label color 2 for the normal state and label color 1 while
        // highlighted.
        UIButton[] buttons = new UIButton[] { mDeleteButton, mShareButton, mDoneButton };
        for (UIButton button : buttons) {
            button.setTitleColor(themeData.getLabelColorForTheme(2, theme), UIControl.StateNormal);
            button.setTitleColor(themeData.getLabelColorForTheme(1, theme), UIControl.StateHighlighted);
        }
    }

    // -------------------------------------------------------------------------
    // MARK: - Layouts (Device, Orientation...)

    protected void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // Only phones are repositioned. On tablets the frames from the layout are kept and only
        // the note frame is recorded.
        final boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            final float TITLEBAR_HEIGHT = DisplayUtils.DP2PX(landscape ? 34 : 44);

            // The top gap is the status bar height capped at 36dp, and the bottom gap is the
            // bottom screen edge capped at 16dp.
            float gap = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
            float bottomGap = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));

            // 상단 메뉴
            float x = mTitleBar.getOrigin().x;
            float y = mTitleBar.getOrigin().y;
            float width = mTitleBar.getBounds().width;
            // The title bar keeps its origin and width, and its height grows by the gap. For
            // example, a 24dp status bar in portrait gives 24 + 44 = 68dp.
            float height = gap + TITLEBAR_HEIGHT;
            mTitleBar.setFrame(new Rect(x, y, width, height));

            // 미리보기 (left inset is reused as the vertical gap)
            x = mPreviewView.getOrigin().x;
            // Stacks the preview below the title bar, using its own left inset as the spacing. A
            // bar at y 0 with height 100 and a preview x of 20 puts the preview at y 120, with its
            // size unchanged.
            y = (mTitleBar.getOrigin().y + mTitleBar.getBounds().height) + x;
            width = mPreviewView.getBounds().width;
            height = mPreviewView.getBounds().height;
            mPreviewView.setFrame(new Rect(x, y, width, height));

            // 메모
            x = mNoteTextView.getOrigin().x;
            y = (mPreviewView.getOrigin().y + mPreviewView.getBounds().height) + x;
            width = mNoteTextView.getBounds().width;
            // Fills the rest of the view, leaving x below it plus the bottom gap. With preview y
            // 120, height 200 and x 20, the note's y is 340. In a 1000-high view with a gap of 30,
            // its height is 1000 - (20 + 340 + 30) = 610.
            height = this.getBounds().height - (x + y + bottomGap);
            mNoteTextView.setFrame(new Rect(x, y, width, height));
        }

        // 텍스트뷰의 원래 프레임 저장
        mOriginFrameForNoteTextView = mNoteTextView.getFrame();
    }

    /**
     * The note view's frame as of the last layoutWithOrientation call. It is null until
     * setOrientation first runs.
     */
    protected Rect mOriginFrameForNoteTextView;


    // -------------------------------------------------------------------------
    // MARK: - Managing Contents


    private PapyrusHighlight mHighlight;

    private String mNoteText;


    /**
     * A null highlight is stored but leaves both text views showing their previous text.
     */
    public void setHighlight(PapyrusHighlight highlight) {
        mHighlight = highlight;
        if (mHighlight != null) {
            mPreviewView.setText(mHighlight.getPreviewText());
            mNoteTextView.setText(mHighlight.getNoteText());

        }
    }

    public PapyrusHighlight getHighlight() {
        return mHighlight;
    }

    /**
     * Changes only the text view, not the highlight. getNoteText then returns the new text.
     */
    public void setNoteText(String noteText) {
        mNoteTextView.setText(noteText);
    }

    /**
     * Reads the text view at call time, so it returns whatever is currently typed rather than the
     * highlight's stored note.
     */
    public String getNoteText() {
        String editedText = mNoteTextView.getText().toString();
        return editedText;
    }

    // -------------------------------------------------------------------------
    // MARK: - Handling Keyboard


    @Override
    public boolean becomeFirstResponder() {
        // Focus requests are passed to the note text view, not to this container.
        return UIView.becomeFirstResponder(mNoteTextView);
    }

    @Override
    public boolean resignFirstResponder() {
        return UIView.resignFirstResponder(mNoteTextView);
    }


    // -------------------------------------------------------------------------
    // MARK: - Actions

    public void closeButtonPressed(View sender) {
        // Presses only notify the delegate; this view does not dismiss itself.
        mDelegate.memoViewDidRequestToClose(this);
    }

    public void deleteButtonPressed(View sender) {
        mDelegate.memoViewDidRequestToDelete(this);
    }

    public void shareButtonPressed(View sender) {
        mDelegate.memoViewDidRequestToShare(this);
    }
}

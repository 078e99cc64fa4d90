/*
 * Displays one audio mark as a table row: its preview text, playback time, percentage position,
 * marked date and note text. The layout is chosen by device type, and subviews are bound by tag in
 * onInflateView. The label fonts are then swapped for localized ones in initSubviews. Setting
 * either the theme or the orientation stores the value and re-runs applyTheme with both current
 * values, which colours the background view and the selection highlight from the shared theme
 * data. setMark fills every label from the given mark.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.util.Date;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTableViewCell;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UILabel;
import net.jalsavo.papyrus.basekit.UIView;

public class PapyrusAudioMarkTableViewCell extends BKTableViewCell {

    public static PapyrusAudioMarkTableViewCell loadFromXmlWithReuseIdentifier(String reuseIdentifier) {
        return BaseKit.isTablet() ?
                (PapyrusAudioMarkTableViewCell)BaseKit.loadFromXml("audiomarktableview_cell_tablet") :
                (PapyrusAudioMarkTableViewCell)BaseKit.loadFromXml("audiomarktableview_cell_phone");
    }

    /**
     * Inflates a whole cell only to read its bounds height. The reuse identifier has no effect on
     * which layout is loaded.
     */
    public static float getHeightThatFitsWithReuseIdentifier(String reuseIdentifier) {
        PapyrusAudioMarkTableViewCell cell = loadFromXmlWithReuseIdentifier(reuseIdentifier);
        return cell.getBounds().height;
    }

    public PapyrusAudioMarkTableViewCell(Context context) {
        super(context);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarkTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // A null attrs means the cell was built in code, so each subview field gets an empty
        // instance. mBackgroundView receives a BKView.
        if (attrs == null) {
            mBackgroundView = new BKView(getContext());
            mTitleLabel = new UILabel(getContext());
            mTimeLabel = new UILabel(getContext());
            mPositionLabel = new UILabel(getContext());
            mNoteTextLabel = new UILabel(getContext());
            mDateLabel = new UILabel(getContext());
        }
    }

    protected void onInflateView() {
        super.onInflateView();

        mBackgroundView = (UIView)findViewWithTag("backgroundView", UIView.class);
        mTitleLabel = (UILabel)findViewWithTag("titleLabel", UILabel.class);
        mTimeLabel = (UILabel)findViewWithTag("timeLabel", UILabel.class);
        mPositionLabel = (UILabel)findViewWithTag("positionLabel", UILabel.class);
        mNoteTextLabel = (UILabel)findViewWithTag("noteTextLabel", UILabel.class);
        mDateLabel = (UILabel)findViewWithTag("dateLabel", UILabel.class);
    }

    public void initAttributes() {
        super.initAttributes();
        // The cell itself stays transparent; the themed colour is painted on mBackgroundView in
        // applyTheme.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void initSubviews() {
        super.initSubviews();

        // Each label's font is looked up under the "AudioMarkTableViewCell" group with the label's
        // own key, and the label's current font is passed along in the call.
        mTitleLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TitleLabel", mTitleLabel.getFont()));
        mTimeLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "TimeLabel", mTimeLabel.getFont()));
        mPositionLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "PositionLabel", mPositionLabel.getFont()));
        mNoteTextLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "NoteTextLabel", mNoteTextLabel.getFont()));
        mDateLabel.setFont(BKResources.getLocalizedFont("AudioMarkTableViewCell", "DateLabel", mDateLabel.getFont()));
    }

    public void setOrientation(PapyrusBook.Orientation newValue) {
        mOrientation = newValue;
        // applyTheme runs with whatever mTheme holds, which may still be unset if the orientation
        // is set first.
        applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String newValue) {
        mTheme = newValue;
        applyTheme(mTheme, mOrientation);
    }

    public void setBook(PapyrusBook newValue) {
        mBook = newValue;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public void setMark(PapyrusAudioMark newValue) {
        mMark = newValue;
        // newValue must be non-null. Time and position use the same rules as
        // PapyrusAudioMarkAddView: for example, time 30000 and duration 120000 show "0:30" and
        // "25%". A zero duration makes the float quotient NaN or infinite before the int cast.
        mTitleLabel.setText(newValue.getPreviewText());
        mTimeLabel.setText(getStringFromTime(mMark.getTime()));
        float position = (float)(mMark.getTime()) / mMark.getDuration() * 100;
        mPositionLabel.setText(String.format("%s%%", (int)position));
        mDateLabel.setText(getStringFromMarkedTime(mMark.getMarkedTime()));
        mNoteTextLabel.setText(newValue.getNoteText());
    }

    public PapyrusAudioMark getMark() {
        return mMark;
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Both colours come from the shared theme data for the current theme string; the
        // orientation argument is not consulted here.
        int menuBackgroundColor = themeData.getMenuColorForTheme(2, theme);
        int menuHighlightColor = themeData.getMenuColorForTheme(1, theme);

        mBackgroundView.setBackgroundColor(menuBackgroundColor);
        // The highlight colour is given roughly 30% alpha: 255 × 0.30000001… is about 76.5, and
        // the int cast gives 76.
        setSelectedColor(UIColor.getColorWithAlphaComponent(menuHighlightColor, (int)(255 * 0.30000001192092896)));
    }

    /**
     * The date is formatted with the default locale's MEDIUM date style, which has no time-of-day
     * part.
     */
    private String getStringFromMarkedTime(Date date) {
        DateFormat dateFormat;

        if (date.before(new Date(date.getTime() - 172800L))) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        } else {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        return dateFormat.format(date);
    }

    private String getStringFromTime(long time) {
        // Treats time as milliseconds and drops any remainder under a second. For example, 3725000
        // becomes "1:02:05", and anything under an hour, such as 65000, becomes "1:05".
        int totalSeconds = (int)(time / 1000);
        int hour = totalSeconds / 3600;
        int minute = (totalSeconds / 60) % 60;
        int second = totalSeconds % 60;

        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%d:%02d", minute, second);
        }
    }

    protected PapyrusBook.Orientation mOrientation;

    protected String mTheme;
    private PapyrusBook mBook;
    private PapyrusAudioMark mMark;

    protected UIView mBackgroundView;
    protected UILabel mTitleLabel;
    protected UILabel mTimeLabel;
    protected UILabel mPositionLabel;
    protected UILabel mNoteTextLabel;
    protected UILabel mDateLabel;

}

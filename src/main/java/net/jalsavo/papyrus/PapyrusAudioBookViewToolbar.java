/*
 * Audio-book toolbar that keeps the base theme but makes its own background, the page-info
 * background and the title text transparent.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class PapyrusAudioBookViewToolbar extends PapyrusBookViewToolbar
{
    public PapyrusAudioBookViewToolbar(Context context) {
        super(context);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // The base theming runs first, so these transparent colors replace whatever it set.
        super.applyTheme(theme, orientation);

        this.setBackgroundColor(Color.TRANSPARENT);
        mPageInfoView.setBackgroundColor(Color.TRANSPARENT);
        mTitleLabel.setTextColor(Color.TRANSPARENT);
    }
}

/*
 * Shows a Vimeo video selected by ID, with an optional caption area that either sits below the
 * video after an 8dp gap or overlays it when inner-caption is set. getSizeWithHelper reserves the
 * same gap and caption height that layoutSubviews later subtracts from the video area, so both
 * must change together. setObject copies the object's properties into the caption view and this
 * view's fields, then loads the video with its begin and end times. Lifecycle hooks drive
 * playback: autoplay on activation, pause on deactivation or suspend, play on resume.
 * didChangeTheme picks the caption background and theme from the inner-caption flag.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKVimeoView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusVimeoView extends PapyrusObjectView {
    protected BKVimeoView mVideoView;
    protected PapyrusCaptionView mCaptionView;
    /**
     * Explicit caption height in pixels; 0 means the caption view sizes itself to fit its text.
     */
    private float mCaptionHeight;
    /**
     * When true, the caption is drawn over the bottom of the video and no space is reserved below
     * it.
     */
    private boolean mInnerCaption;
    private int mCaptionColor;
    private int mSubcaptionColor;
    private int mCaptionBackgroundColor;
    /**
     * Read in setObject and checked only in didActivate; didResume plays whatever its value.
     */
    private boolean mAutoPlay;

    /**
     * Starts from content-size and grows it only for an outer caption. The height comes from
     * caption-height, or from the width-based estimate when that is 0. Example: content 320x180,
     * caption 40, density 2 (8dp = 16px) gives 320x236. With inner-caption true the content size
     * is returned unchanged.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect objectRect) {
        Size size = helper.resolveSizeForProperty("content-size");

        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        if (!innerCaption) {
            float captionHeight = helper.resolveLengthForProperty("caption-height");
            if (captionHeight == 0) {
                captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, helper);
            }
            if (captionHeight > 0) {
                size.height += DisplayUtils.DP2PX(8.0f);
                size.height += captionHeight;
            }
        }
        return size;
    }

    public PapyrusVimeoView(Context context, Rect objectRect) {
        super(context, objectRect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // These defaults are the fallbacks setObject passes to colorForProperty. The background's
        // int value of 0 is what setInnerCaption tests for "no background set".
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 179, 179, 179);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Both subviews opt out of autoresizing, so their frames are set only by layoutSubviews.
        mVideoView = new BKVimeoView(getContext(), getBounds());
        mVideoView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mVideoView.setBackgroundColor(Color.BLACK);
        addView(mVideoView);

        // A zero-size caption frame is the marker layoutSubviews uses to run its one-time auto
        // sizing.
        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Auto sizing runs only while the caption view is still zero-sized and no explicit height
        // is set. Later layouts reuse its current height rather than measuring again.
        Size captionSize = mCaptionView.getBounds().size();
        if (captionSize.equals(new Size(0, 0))) {
            // 明示的なキャプション高さの指定がない場合は、自動計算で高さを算出する
            if (mCaptionHeight == 0) {
                mCaptionView.setFrame(getBounds());
                mCaptionView.sizeToFit();
            }
        }

        // Example: bounds 320x260, caption 40, outer caption, density 2. The video gets 320x204
        // (260 - 16 - 40), and the caption is placed at y=220 with height 40. With an inner
        // caption the video keeps all 260 and the caption overlays its bottom 40.
        float captionHeight = (mCaptionHeight != 0) ? mCaptionHeight : mCaptionView.getHeight();
        boolean showsCaption = (captionHeight > 0) && !mInnerCaption;

        // 動画エリア
        float videoWidth = getBounds().width;
        float videoHeight = getBounds().height - (showsCaption ? DisplayUtils.DP2PX(8.0f) + captionHeight : 0);
        if (!mVideoView.getBounds().equals(new Size(videoWidth, videoHeight))) {
            mVideoView.setFrame(new Rect(0, 0, videoWidth, videoHeight));
        }

        // キャプションエリア
        float captionX = 0;
        float captionY = getBounds().height - captionHeight;
        float captionWidth = getBounds().width;
        // The caption frame is reapplied only when its origin moves. A change of width alone at
        // the same origin leaves the old frame in place.
        if (!mCaptionView.getOrigin().equals(new Point(captionX, captionY))) {
            mCaptionView.setFrame(new Rect(captionX, captionY, captionWidth, captionHeight));
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // 各種プロパティの読み込み
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
        setCaptionHeight(helper.resolveLengthForProperty("caption-height"));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
        setInnerCaption(boolValueForProperty("inner-caption", false));
        mAutoPlay = boolValueForProperty("autoplay", false);

        // 動画のロード
        String videoID = valueForProperty("video-id", null);
        if (videoID != null) {
            BKMediaTime time = new BKMediaTime();
            time.setBeginTime(timeIntervalForProperty("begin-time"));
            time.setEndTime(timeIntervalForProperty("end-time"));
            mVideoView.loadWithVideoID(videoID, time);
        }
    }

    public void setVideoID(String videoID, BKMediaTime time) {
        mVideoView.loadWithVideoID(videoID, time);
    }

    public String getVideoID() {
        return mVideoView.getVideoID();
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subcaption) {
        mCaptionView.setSubcaption(subcaption);
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment() {
        return mCaptionView.getTextAlignment2();
    }

    /**
     * Passing 0 switches back to auto sizing; requestLayout makes the new height take effect.
     */
    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    /**
     * Returns the explicit height when it is positive, otherwise the height the caption view needs
     * for its content.
     */
    public float getCaptionHeight() {
        return (mCaptionHeight > 0)
            ? mCaptionHeight
            : mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;

        // The int 0 is fully transparent black, which is the default background. The fill alpha is
        // 0.612 * 255, truncated to 156. Setting the flag back to false does not restore the
        // earlier background.
        if ((mInnerCaption) && (mCaptionBackgroundColor == 0)) {
            // inner-captionがtrueでキャプションの背景色が設定されていない場合は半透明の白で背景を塗る（ view-theme に関わらず白にする）
            mCaptionView.setBackgroundColor(Color.argb((int)(0.612f * 255), 255, 255, 255));
        }
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont captionFont) {
        mCaptionView.setCaptionFont(captionFont);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont subcaptionFont) {
        mCaptionView.setSubcaptionFont(subcaptionFont);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(mCaptionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(mSubcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int captionBackgroundColor) {
        mCaptionBackgroundColor = captionBackgroundColor;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Playback starts on activation only with autoplay set.
        if (mAutoPlay) {
            mVideoView.play();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mVideoView.pause();
    }

    @Override
    protected void didSuspend() {
        super.didSuspend();
        mVideoView.pause();
    }

    @Override
    protected void didResume() {
        super.didResume();
        mVideoView.play();
    }

    public void play() {
        mVideoView.play();
    }

    public void pause() {
        mVideoView.pause();
    }

    public void stop() {
        mVideoView.stop();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean isPaused() {
        return mVideoView.isPaused();
    }

    @Override
    public void didChangeTheme(String theme) {
        super.didChangeTheme(theme);

        // Three cases apply. An outer caption under Night gets a transparent background and the
        // Night theme. An inner caption under Night is treated as White, keeping it readable over
        // the video. Any other theme derives the background from mCaptionBackgroundColor for that
        // theme.
        if (!(!mInnerCaption && theme.equals("Night"))) {
            if (mInnerCaption && theme.equals("Night")) {
                theme = "White";
            }
            mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(theme, mCaptionBackgroundColor));
            mCaptionView.setTheme(theme);
        } else {
            mCaptionView.setBackgroundColor(Color.TRANSPARENT);
            mCaptionView.setTheme("Night");
        }
    }

    @Override
    public void release() {
        super.release();

        // The video is unloaded before the view itself is released.
        mVideoView.unload();
        mVideoView.release();
    }
}

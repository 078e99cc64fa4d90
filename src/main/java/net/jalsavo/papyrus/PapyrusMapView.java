/*
 * Lays out a map object with an optional caption. setObject reads the location, zoom, place mark
 * and caption properties into fields and the caption subview, and each setter requests layout.
 * layoutSubviews then sizes both subviews and pushes the stored map state into the map view on
 * every pass. A caption below the map takes a DP2PX(8) gap plus its own height out of the view's
 * height; an inner caption overlays the map's bottom edge instead. getSizeWithHelper applies the
 * same rule before any view exists, growing the content size to make room for an outer caption.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMapView extends PapyrusObjectView {

    /**
     * 지도.
     */
    protected BKMapView mMapView;

    /**
     * 지도 위치.
     */
    protected BKMapView.BKGeoLocation mLocation;

    /**
     * 지도 확대 레벨.
     */
    protected int mZoomLevel;

    /**
     * 지도 위 마킹 포인트.
     */
    protected BKMapView.BKPlaceMark mPlaceMark;

    /**
     * 지도 제목 뷰.
     */
    protected PapyrusCaptionView mCaptionView;

    /**
     * 지도 제목.
     */
    protected String mCaption;

    /**
     * 지도 부제목.
     */
    protected String mSubCaption;

    /**
     * 지도 제목 정렬.
     */
    protected NSText.NSTextAlignment mCaptionAlignment;

    /**
     * 지도 제목 높이. 지도 제목을 내부에 표시할 때에도 적용.
     */
    protected float mCaptionHeight;

    /**
     * 지도 제목을 지도 안쪽에 표시할지 여부.
     */
    protected boolean mInnerCaption;

    /**
     * 제목 폰트.
     */
    protected Font mCaptionFont;

    /**
     * 부제목 폰트.
     */
    protected Font mSubcaptionFont;

    /**
     * 제목 색상.
     */
    protected int mCaptionColor;

    /**
     * 부제목 색상.
     */
    protected int mSubcaptionColor;

    /**
     * 제목 뷰 배경 색상.
     */
    protected int mCaptionBackgroundColor;

    /**
     * 지도 제목이 포함된 크기 반환.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper) {
        Size size = helper.resolveSizeForProperty("content-size");

        if(size.equals(new Size(0, 0))) {
            return size;
        }

        // Caption space is added only when inner-caption is not set. An inner caption overlays
        // the map, so content-size is returned as is.
        boolean innerCaption = helper.boolValueForProperty("inner-caption", false);
        if(innerCaption) {
            return size;
        }

        // 제목 높이 계산.
        float height = helper.resolveLengthForProperty("caption-height");
        // A zero caption-height means none was given, so the height is measured from the caption
        // and subcaption texts at the content width with their fonts. If that measure is also
        // zero, no space is added.
        if(height == 0) {
            String caption = helper.valueForProperty("caption");
            String subcaption = helper.valueForProperty("subcaption");
            UIFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
            UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.6");
            height = PapyrusCaptionView.getHeightThatFitsInWidth(size.width, caption, subcaption, captionFont, subcaptionFont);
        }

        // Example: a 300x200 content size with a 40-pixel caption becomes 300 by 200 + DP2PX(8) +
        // 40.
        if(height > 0) {
            size.height += DisplayUtils.DP2PX(8);
            size.height += height;
        }

        return size;
    }

    /**
     * 생성자.
     */
    public PapyrusMapView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Opaque black caption and subcaption text over a fully transparent caption background;
        // setObject falls back to these when the color properties are absent.
        mCaptionColor = Color.argb(255, 0, 0, 0);
        mSubcaptionColor = Color.argb(255, 0, 0, 0);
        mCaptionBackgroundColor = Color.argb(0, 0, 0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mMapView = new BKMapView(getContext(), new Rect(0, 0, 0, 0));
        mMapView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        mMapView.setUserInteractionEnabled(true);
        addView(mMapView);

        mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0, 0, 0, 0));
        mCaptionView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCaptionView.setBackgroundColor(Color.TRANSPARENT);
        mCaptionView.setTextAlignment(NSText.NSTextAlignment.Left);
        addView(mCaptionView);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // With no explicit height and a caption view not yet sized, the caption view is fitted to
        // its text so that its height can stand in for the caption height below.
        if(mCaptionView.getBounds().size().equals(new Size(0,0)) && mCaptionHeight == 0) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }

        boolean showCaption = false;
        float captionHeight = mCaptionHeight;
        if(captionHeight == 0)
            captionHeight = mCaptionView.getHeight();
        if(captionHeight > 0 && !mInnerCaption)
            showCaption = true;

        float mapViewWidth = this.getBounds().width;
        // Example: bounds 300x250 and a 40-pixel outer caption give a map of 300 by 250 - DP2PX(8)
        // - 40, with the caption frame at y 210 and height 40. With an inner caption the map keeps
        // the full 250 and the caption still sits at y 210, over the map.
        float mapViewHeight = this.getBounds().height - (showCaption ? DisplayUtils.DP2PX(8) + captionHeight : 0);
        // Frames are reset only when they differ from the target, so repeated layout passes leave
        // unchanged subviews alone.
        if(!mMapView.getBounds().size().equals(new Size(mapViewWidth, mapViewHeight))) {
            mMapView.setFrame(new Rect(0, 0, mapViewWidth, mapViewHeight));
        }

        float captionViewY = this.getBounds().height - captionHeight;
        float captionViewWidth = this.getBounds().width;
        if(!mCaptionView.getFrame().equals(new Rect(0, captionViewY, captionViewWidth, captionHeight))) {
            mCaptionView.setFrame(new Rect(0, captionViewY, captionViewWidth, captionHeight));
        }

        // The map receives location, zoom and place mark on every layout, which is why those
        // setters only store the value and request layout.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
        mMapView.showPlaceMark();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The place mark shares this location object. The coordinate and zoom-level defaults apply
        // only when the object lacks those properties.
        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);
        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        placeMark.location = location;
        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);
        setCaption(valueForProperty("caption"));
        setSubcaption(valueForProperty("subcaption"));
        setCaptionFont(helper.resolveFontForProperty("caption-font", "0.8"));
        setSubcaptionFont(helper.resolveFontForProperty("subcaption-font", "0.6"));
        // Defaults to the caption view's current alignment, which initSubviews set to Left.
        setCaptionAlignment(textAlignmentForProperty("caption-align", getCaptionAlignment2()));
        setCaptionHeight(floatValueForProperty("caption-height", 0));
        // Inner caption is applied before the background color. When inner-caption is true and no
        // caption-background-color is given, the translucent white it sets becomes the default and
        // is kept; an explicit color still overrides it.
        setInnerCaption(boolValueForProperty("inner-caption", false));
        setCaptionColor(colorForProperty("caption-color", mCaptionColor));
        setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
        setCaptionBackgroundColor(colorForProperty("caption-background-color", mCaptionBackgroundColor));
    }

    protected void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }

    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    protected void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    protected void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    public void setCaption(String caption) {
        mCaptionView.setCaption(caption);
        requestLayout();
    }

    public String getCaption() {
        return mCaptionView.getCaption();
    }

    public void setSubcaption(String subCaption) {
        mCaptionView.setSubcaption(subCaption);
        requestLayout();
    }

    public String getSubcaption() {
        return mCaptionView.getSubcaption();
    }

    public void setCaptionAlignment(NSText.NSTextAlignment captionAlignment) {
        mCaptionView.setTextAlignment(captionAlignment);
    }

    public NSText.NSTextAlignment getCaptionAlignment2() {
        return mCaptionView.getTextAlignment2();
    }

    public void setCaptionHeight(float captionHeight) {
        mCaptionHeight = captionHeight;
        requestLayout();
    }

    /**
     * An explicit height above zero wins. Otherwise the caption view is fitted if still unsized,
     * and its fitted height is returned.
     */
    public float getCaptionHeight() {
        if(mCaptionHeight > 0)
            return mCaptionHeight;

        if(mCaptionView.getBounds().size().equals(new Size(0, 0))) {
            mCaptionView.setFrame(this.getBounds());
            mCaptionView.sizeToFit();
        }
        return mCaptionView.getHeightThatFits();
    }

    public void setInnerCaption(boolean innerCaption) {
        mInnerCaption = innerCaption;
        // Turning inner caption on sets a translucent white caption background; turning it off
        // leaves the current background as it is.
        if(innerCaption) {
            setCaptionBackgroundColor(Color.argb(156, 255,255,255));
        }
        requestLayout();
    }

    public boolean isInnerCaption() {
        return mInnerCaption;
    }

    public void setCaptionFont(UIFont font) {
        mCaptionView.setCaptionFont(font);
    }

    public UIFont getCaptionFont() {
        return mCaptionView.getCaptionFont();
    }

    public void setSubcaptionFont(UIFont font) {
        mCaptionView.setSubcaptionFont(font);
    }

    public UIFont getSubcaptionFont() {
        return mCaptionView.getSubcaptionFont();
    }

    public void setCaptionColor(int captionColor) {
        mCaptionColor = captionColor;
        mCaptionView.setCaptionColor(captionColor);
    }

    public int getCaptionColor() {
        return mCaptionColor;
    }

    public void setSubcaptionColor(int subcaptionColor) {
        mSubcaptionColor = subcaptionColor;
        mCaptionView.setSubcaptionColor(subcaptionColor);
    }

    public int getSubcaptionColor() {
        return mSubcaptionColor;
    }

    public void setCaptionBackgroundColor(int color) {
        mCaptionBackgroundColor = color;
        mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
    }

    public int getCaptionBackgroundColor() {
        return mCaptionBackgroundColor;
    }

    @Override
    public void release() {
        super.release();

        // Releases the map and caption subviews after the base release.
        mMapView.release();
        mCaptionView.release();
    }
}

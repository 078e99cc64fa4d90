/*
 * Shows a map for a book page object as a small preview that a tap enlarges to cover the host
 * view. Location, zoom level and placemark are read from the object's properties, stored in fields
 * and pushed to the map on every layout pass. A tap moves the map from this view into the host
 * view, animates it to the host's bounds, enables map interaction and the close button, and
 * freezes the enclosing book view. The close button or the back key animates the map back, returns
 * it to this view and unfreezes the book view. mMapMaximized records which state is current, and
 * mIsZooming is true while either animation runs.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusMiniMapView extends PapyrusObjectView {

    private BKMapView.BKGeoLocation mLocation;
    private int mZoomLevel;
    private BKMapView.BKPlaceMark mPlaceMark;

    protected BKMapView mMapView;
    protected BKView mHighlightView;
    protected UIButton mCloseButton;

    protected UITapGestureRecognizer mTapRecognizer;

    /**
     * Set when an animation starts and cleared in its completion block. A tap while it is set and
     * the map is not maximized is ignored.
     */
    protected boolean mIsZooming;
    protected boolean mMapMaximized;
    /**
     * The map's frame in host-view coordinates. It is saved when the map moves into the host view
     * and used as the target of the restore animation.
     */
    protected Rect mNormalMapFrame;

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect box) {
        return new Size(0f, 0f);
    }

    public PapyrusMiniMapView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // The recognizer's delegate is this view, which filters touches in
        // gestureRecognizerShouldReceiveTouch.
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mMapView = new BKMapView(this.getContext(), getBounds());
        mMapView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        // Map interaction stays off while the map is embedded. maximizeMap enables it and
        // restoreMap disables it again.
        mMapView.setUserInteractionEnabled(false);
        addView(mMapView);

        mHighlightView = new BKView(this.getContext(), getBounds());
        mHighlightView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        // A half-transparent black overlay (alpha 128), shown only between touchesBegan and
        // touchesEnded or touchesCancelled.
        mHighlightView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        mHighlightView.setHidden(true);
        addView(mHighlightView);

        mCloseButton = new UIButton(getContext());
        mCloseButton.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mCloseButton.setHidden(true);

        UIImage closeImage = UIImage.getResourceImageNamed("minimap_btn_close");
        mCloseButton.setImage(closeImage, UIControl.StateNormal);

        mCloseButton.addTargetWithAction(this, "closeButtonPressed", UIControl.EventTouchUpInside);
        // The close button is a child of the map, not of this view, so it moves with the map into
        // the host view and back. It stays hidden until the maximize animation completes.
        mMapView.addView(mCloseButton);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // Places the close button 10dp from the map's top-left corner, at the size of its
        // normal-state image.
        final float MARGIN_TOP = DisplayUtils.DP2PX(10);
        final float MARGIN_LEFT = DisplayUtils.DP2PX(10);

        Size closeImageSize = mCloseButton.getImage(UIControl.StateNormal).getSize();
        float x = MARGIN_LEFT;
        float y = MARGIN_TOP;
        float width = closeImageSize.width;
        float height = closeImageSize.height;
        // The frame is set only when the button's bounds compare unequal to the image size.
        if (!mCloseButton.getBounds().equals(new Size(width, height)))
            mCloseButton.setFrame(new Rect(x, y, width, height));

        // 값이 변할 때, 변한 값을 Map View에 적용해줌
        mMapView.setLocation(mLocation);
        // Each setter below calls requestLayout, so a changed location, zoom level or placemark
        // reaches the map on the next layout pass.
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
    }

    private void initTapRecognizer() {
        mTapRecognizer = new UITapGestureRecognizer();
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(mTapRecognizer);
    }

    // -------------------------------------------------------------------------
    // MARK: - Content Setup

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();
        // Each numeric property is read with the literal passed as its fallback value. Title and
        // subtitle are read with no fallback.
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        placeMark.location = location;

        // The placemark holds the same location object that is given to setLocation.
        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);
    }

    public void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }
    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }
    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }
    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }


    // -------------------------------------------------------------------------
    // MARK: - Maximize / Restore

    private void attachMapToHostView() {
        // Runs only while the map is still a child of this view. The map's frame is converted into
        // host coordinates so it keeps its place on screen, that frame is saved for restoreMap,
        // and then the map is added to the host.
        ViewGroup hostView = getHostView();
        if (UIView.isDescendantOfView(mMapView, this)) {
            Rect frame = convertRect(mMapView.getFrame(), hostView);
            mMapView.setFrame(frame);
            mNormalMapFrame = mMapView.getFrame();
            hostView.addView(mMapView);
        }
    }

    private void putMapBackInPlace() {
        ViewGroup hostView = getHostView();
        // Acts only when the map is inside the host view. After converting the frame back and
        // re-adding the map, the highlight view is brought to the front so the overlay again draws
        // above the map.
        if (UIView.isDescendantOfView(mMapView, hostView)) {
            Rect frame = UIView.convertRect(mMapView.getFrame(), hostView, this);
            mMapView.setFrame(frame);
            addView(mMapView);
            bringChildToFront(mHighlightView);
        }
    }

    private void maximizeMap() {
        final ViewGroup hostView = getHostView();
        // Does nothing unless attachMapToHostView has moved the map into the host view. The flags
        // are set right after the animation of duration 300 starts, so mMapMaximized is true at
        // once while mIsZooming stays true until the completion block runs.
        if (UIView.isDescendantOfView(mMapView, hostView)) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            mMapView.setFrame(UIView.getBounds(hostView));
                            mMapView.setBackgroundColor(Color.BLACK);
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object result) {
                            mMapView.showPlaceMark();
                            mCloseButton.setHidden(false);
                            mIsZooming = false;
                        }
                    });
            mMapView.setUserInteractionEnabled(true);
            mMapMaximized = true;
            mIsZooming = true;

            // The delegate is told about the maximize when the animation starts, not when it ends.
            if (getDelegate() != null)
                getDelegate().objectViewWillMaximizeContent(this);
        }
    }

    private void restoreMap() {
        final ViewGroup hostView = getHostView();
        if (UIView.isDescendantOfView(mMapView, hostView)) {
            BKAnimator.animateWithDuration(300,
                    new Runnable() {
                        @Override
                        public void run() {
                            mMapView.setFrame(mNormalMapFrame);
                            mMapView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    },
                    new RunBlock() {
                        @Override
                        public void run(Object result) {
                            mMapView.showPlaceMark();
                            putMapBackInPlace();
                            mIsZooming = false;
                        }
                    });
            // The placemark and close button are hidden and interaction is disabled before the
            // animation runs. The map goes back into this view only in the completion block, after
            // it has shrunk to mNormalMapFrame.
            mMapView.hidePlaceMark();
            mCloseButton.setHidden(true);
            mMapView.setUserInteractionEnabled(false);
            mMapMaximized = false;
            mIsZooming = true;

            // The restore is reported at the start of the animation, before the map is back in
            // this view.
            if (getDelegate() != null)
                getDelegate().objectViewDidRestoreContent(this);
        }
    }

    private void freezeBookView() {
        // Does nothing when this view has no enclosing book view.
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(true, true);
    }
    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null)
            bookView.setFrozen(false, true);
    }

    public void closeButtonPressed(View sender) {
        // Restoring and unfreezing run together here and in handleBackPressed, mirroring the tap
        // path that maximizes and freezes.
        restoreMap();
        unfreezeBookView();
    }


    // -------------------------------------------------------------------------
    // MARK: - Gesture Handlers


    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        // Only tap recognizers receive touches from this view.
        if (gestureRecognizer instanceof UITapGestureRecognizer)
            return true;
        return false;
    }

    @Override
    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // A first tap attaches, maximizes and freezes, and mMapMaximized becomes true immediately,
        // so later taps, even during the grow animation, go to the superclass. After a close,
        // mMapMaximized is false but mIsZooming stays true until the shrink completes, so taps in
        // that window are dropped.
        if (!mMapMaximized) {
            // A tap during the restore animation would be undone by its completion.
            if (mIsZooming)
                return;
            // Attaching must come first because maximizeMap acts only when the map is already in
            // the host view.
            attachMapToHostView();
            maximizeMap();
            freezeBookView();
        } else {
            // Already maximized: fall back to the default tap handling
            super.didTapWithGestureRecognizer(gestureRecognizer);
        }
    }

    @Override
    public void touchesBegan(MotionEvent ev) {
        // The overlay is visible only while a touch is down.
        mHighlightView.setHidden(false);
    }
    @Override
    public void touchesEnded(MotionEvent ev) {
        mHighlightView.setHidden(true);
    }
    @Override
    public void touchesCancelled(MotionEvent ev) {
        mHighlightView.setHidden(true);
    }

    // -------------------------------------------------------------------------
    // MARK: - Back Key Pressed

    @Override
    public boolean handleBackPressed(boolean animated) {
        // When the map is maximized, the back key is consumed after restoring the map and
        // unfreezing the book view. Otherwise the superclass decides.
        if (mMapMaximized) {
            restoreMap();
            unfreezeBookView();
            return true;
        } else {
            return super.handleBackPressed(animated);
        }
    }

    // -------------------------------------------------------------------------
    // MARK: - Memory Management

    @Override
    public void release() {
        super.release();
    }
}

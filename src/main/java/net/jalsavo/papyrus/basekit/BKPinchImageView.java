/*
 * Puts one image view inside a pinch-zoom container and forwards the image, content mode, gravity
 * and layout-locking calls to it. The image view exists only after initSubviews has run, and each
 * forwarding method depends on it. Hit tests convert points into the image view's coordinates
 * before asking it.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKPinchImageView extends BKPinchZoomView {

	private BKImageView mImageView;
	
	public BKPinchImageView(Context context) {
		super(context);
	}

	public BKPinchImageView(Context context, Rect frame) {
		super(context, frame);
	}

	public BKPinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BKPinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void initAttributes() {
		super.initAttributes();
		this.setBackgroundColor(0);
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		// Created at the container's current bounds and stretched with it, so the image view
		// covers the area that pinch-zoom works on.
		mImageView = new BKImageView(this.getContext(), this.getBounds());
		mImageView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
		mImageView.setBackgroundColor(0);
		// Starts centred; setScaleMode can change this later through the same image view.
		mImageView.setScaleMode(UIView.UIViewContentMode.CENTER);
		this.addView(mImageView);
	}

	public void setImage(UIImage image) {
		mImageView.setImage(image);
	}

	public UIImage getImage() {
		return mImageView.getImage();
	}

	public void setScaleMode(UIView.UIViewContentMode scaleMode) {
		mImageView.setScaleMode(scaleMode);
	}

	public UIView.UIViewContentMode getScaleMode() {
		return mImageView.getScaleMode();
	}

	public void setGravity(BKGeometry.BKGravity gravity) {
		mImageView.setGravity(gravity);
	}

	public BKGeometry.BKGravity getGravity() {
		return mImageView.getGravity();
	}

	public Rect getImageFrame() {
		return mImageView.getImageFrame();
	}

	/**
	 * mBaseView belongs to the pinch-zoom base class; this getter and setter pair only exposes it.
	 */
	public void setBaseView(BKView baseView) {
        mBaseView = baseView;
    }

    public BKView getBaseView() { return mBaseView; }

	public void lockLayout() {
		mImageView.lockLayout();
	}

	public void commitLayout() {
		mImageView.commitLayout();
	}

	public boolean isPointInsideImage(Point point) {
		// The point arrives in this view's coordinates and is mapped into the image view's before
		// the image test.
		Point convertedPoint = convertPoint(point, this, mImageView);
		return mImageView.pointInsideImage(convertedPoint);
	}
	
	@Override
	public void release() {
		// The base releases first, then the owned image view is released.
		super.release();
		mImageView.release();
	}

}

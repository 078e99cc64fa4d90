/*
 * A popup offering five fixed playback rates. Tapping a rate button shows a check image beside
 * that rate and reports the rate to the delegate. A tap outside the content area asks the delegate
 * to close the popup. Position i in sAudioRates, in mSelectMarks, and in the button order all
 * refer to the same rate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioRateView extends BKView implements UIGestureRecognizer.Delegate {

	private UIView mContentView;
	/**
	 * Index order is fixed in onInflateView to match sAudioRates.
	 */
	private ArrayList<UIImageView> mSelectMarks;

	/**
	 * The select handlers and closeButtonPressed call this without a null check, so it must be set
	 * before the user can tap. The outside-tap path does check for null.
	 */
	private Delegate mDelegate;

    /**
     * Listed in the same order as the rate buttons and their check images.
     */
    private static float[] sAudioRates = new float[]{ 0.8f, 1.0f, 1.2f, 1.5f, 2.0f };

	public interface Delegate {
		public void audioRateViewDidRequestToClose (PapyrusAudioRateView view);
		public void audioRateViewDidSelectToRate (PapyrusAudioRateView view,float rate);
	}

	public static PapyrusAudioRateView loadFromXml () {
		PapyrusAudioRateView audioRateView;
		if (BaseKit.isTablet()) {
			audioRateView = (PapyrusAudioRateView) BaseKit.loadFromXml("audiorateview_tablet");
		} else {
			audioRateView = (PapyrusAudioRateView) BaseKit.loadFromXml("audiorateview_phone");
		}
		return audioRateView;
	}

	public PapyrusAudioRateView (Context context) {
		super(context);
	}

	public PapyrusAudioRateView (Context context,Rect frame) {
		super(context,frame);
	}

	public PapyrusAudioRateView (Context context,AttributeSet attrs) {
		super(context,attrs);
	}

	public PapyrusAudioRateView (Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
	}

	@Override
	protected void onCreateView (AttributeSet attrs) {
		super.onCreateView(attrs);

		// A null attrs means the view is built in code, so an empty content view and list stand in
		// for the inflated ones.
		if (attrs == null) {
			mContentView = new UIView(getContext());
			mSelectMarks = new ArrayList<UIImageView>();
		}
	}

	@Override
	protected void onInflateView () {
		super.onInflateView();

		UIButton rate08Button = null;
		UIButton rate10Button = null;
		UIButton rate12Button = null;
		UIButton rate15Button = null;
		UIButton rate20Button = null;

		mContentView = (UIView) findViewWithTag("contentView");

		rate08Button = (UIButton) findViewWithTag("rate08Button",UIButton.class);
		rate10Button = (UIButton) findViewWithTag("rate10Button",UIButton.class);
		rate12Button = (UIButton) findViewWithTag("rate12Button",UIButton.class);
		rate15Button = (UIButton) findViewWithTag("rate15Button",UIButton.class);
		rate20Button = (UIButton) findViewWithTag("rate20Button",UIButton.class);

		mSelectMarks = new ArrayList<UIImageView>();

		// Explicit indices 0 to 4 keep each check image aligned with its entry in sAudioRates.
		mSelectMarks.add(0, (UIImageView) findViewWithTag("rate08ImageView", UIImageView.class));
		mSelectMarks.add(1, (UIImageView) findViewWithTag("rate10ImageView", UIImageView.class));
		mSelectMarks.add(2, (UIImageView) findViewWithTag("rate12ImageView", UIImageView.class));
		mSelectMarks.add(3, (UIImageView) findViewWithTag("rate15ImageView", UIImageView.class));
		mSelectMarks.add(4, (UIImageView) findViewWithTag("rate20ImageView", UIImageView.class));

		// Action names must match the public select methods below.
		rate08Button.addTargetWithAction(this,"selectFirst", UIControl.EventTouchUpInside);
		rate10Button.addTargetWithAction(this,"selectSecond", UIControl.EventTouchUpInside);
		rate12Button.addTargetWithAction(this,"selectThird", UIControl.EventTouchUpInside);
		rate15Button.addTargetWithAction(this,"selectFourth", UIControl.EventTouchUpInside);
		rate20Button.addTargetWithAction(this,"selectFifth", UIControl.EventTouchUpInside);
	}

	@Override
	public void initAttributes () {
		super.initAttributes();

		initTapRecognizer();
	}

	@Override
	public void initSubviews () {
		super.initSubviews();

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // The check image always comes from the "White" theme, whatever the current theme is.
        for (UIImageView selectMark : mSelectMarks) {
            selectMark.setImage(themeData.getImageNamed("bookview_mediabar_icon_selected.png","White","BookView"));
        }
	}


	public void setDelegate (Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate () {
		return mDelegate;
	}

	/**
	 * One single-tap recognizer covers the whole view. Because gestureRecognizerShouldReceiveTouch
	 * always returns true, every touch reaches it.
	 */
	private void initTapRecognizer () {
		UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();

		tapRecognizer.setDelegate(this);
		tapRecognizer.setNumberOfTapsRequired(1);
		tapRecognizer.addTargetWithAction(this,"didTapWithGestureRecognizer");

		addGestureRecognizer(tapRecognizer);
	}

	public void setRate (float rate) {
        UIImageView selectMark = null;

        for (int i = 0;i < sAudioRates.length;i++) {
            // Float rates are compared within 0.001 instead of with ==. For example, 1.2f matches
            // index 2, while 1.1f matches nothing. The size guard avoids indexing past a shorter
            // mark list.
            if (Math.abs(sAudioRates[i] - rate) < 0.001f && i < mSelectMarks.size()) {
                selectMark = mSelectMarks.get(i);
                break;
            }
        }

        // All marks are hidden first, so an unmatched rate leaves none shown.
        for (UIImageView mark : mSelectMarks) {
            mark.setHidden(true);
        }

        if (selectMark != null) {
            selectMark.setHidden(false);
        }
	}

	/**
	 * The mark is updated before the delegate is told, so the view already reflects the choice
	 * during the callback.
	 */
	public void selectFirst (View view) {
		float rate = sAudioRates[0];

		setRate(rate);
		mDelegate.audioRateViewDidSelectToRate(this,rate);
	}

	public void selectSecond (View view) {
		float rate = sAudioRates[1];

		setRate(rate);
		mDelegate.audioRateViewDidSelectToRate(this,rate);
	}

	public void selectThird (View view) {
		float rate = sAudioRates[2];

		setRate(rate);
		mDelegate.audioRateViewDidSelectToRate(this, rate);
	}

	public void selectFourth (View view) {
		float rate = sAudioRates[3];

		setRate(rate);
		mDelegate.audioRateViewDidSelectToRate(this,rate);
	}

	public void selectFifth (View view) {
		float rate = sAudioRates[4];

		setRate(rate);
		mDelegate.audioRateViewDidSelectToRate(this,rate);
	}

	public void closeButtonPressed (View view) {
		mDelegate.audioRateViewDidRequestToClose(this);
	}

	public void didTapWithGestureRecognizer (UIGestureRecognizer tapGestureRecognizer) {
		// hide popup if point not inside content view's bounds
		Point locationInMainView = tapGestureRecognizer.getLocationInView(mContentView);

		if (!mContentView.getBounds().contains(locationInMainView)) {
			// impl
			if (mDelegate != null) {
				mDelegate.audioRateViewDidRequestToClose(this);
			}
		}
	}

	@Override
	public boolean gestureRecognizerShouldReceiveTouch (UIGestureRecognizer gestureRecognizer,MotionEvent touch) {
		return true;
	}
}

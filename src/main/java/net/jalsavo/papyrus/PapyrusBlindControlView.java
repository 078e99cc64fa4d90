/*
 * Invisible overlay that turns taps and swipes into delegate callbacks. Its recognizers are
 * installed in initAttributes, so they are active from construction, and the delegate can be
 * attached at any time after that. Each callback reports the tap count, direction and finger count
 * set up on the recognizer that fired, not values measured from the touch. Gestures that arrive
 * while no delegate is set are dropped.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.basekit.UISwipeGestureRecognizer;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBlindControlView extends BKView
{
	public interface Delegate
	{
		public abstract void blindControlDidTapWithNumberOfTaps(PapyrusBlindControlView blindControlView, int numberOfTaps, int numberOfTouches);
		public abstract void blindControlDidSwipeWithDirection(PapyrusBlindControlView blindControlView, UISwipeGestureRecognizer.SwipeGestureDirection direction, int numberOfTouches);
	}

	/**
	 * May be null; the handlers check it before each callback.
	 */
	private Delegate mDelegate;

	public PapyrusBlindControlView(Context context, Rect frame)
	{
		super(context, frame);
	}

	@Override
	public void initAttributes()
	{
		super.initAttributes();

		initTapRecognizer();
		initSwipeRecognizer();

		// Transparent so the overlay covers content without hiding it.
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Registers four tap recognizers, single and double taps for one and two fingers. The action
	 * is the method name string, so it must keep matching didTapWithGestureRecognizer.
	 */
	private void initTapRecognizer()
	{
		UITapGestureRecognizer tapRecognizer;
		UITapGestureRecognizer doubleTapRecognizer;

		for (int i = 1; i <= 2; i++)
		{
			tapRecognizer = new UITapGestureRecognizer();
			doubleTapRecognizer = new UITapGestureRecognizer();

			tapRecognizer.setNumberOfTapsRequired(1);
			tapRecognizer.setNumberOfTouchesRequired(i);
			tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
			addGestureRecognizer(tapRecognizer);

			doubleTapRecognizer.setNumberOfTapsRequired(2);
			doubleTapRecognizer.setNumberOfTouchesRequired(i);
			doubleTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
			addGestureRecognizer(doubleTapRecognizer);
		}
	}

	/**
	 * Registers twelve swipe recognizers, one for each of the four directions with one, two or
	 * three fingers, all sent to didSwipeWithGestureRecognizer by name.
	 */
	private void initSwipeRecognizer()
	{
		UISwipeGestureRecognizer leftRecognizer;
		UISwipeGestureRecognizer rightRecognizer;
		UISwipeGestureRecognizer upRecognizer;
		UISwipeGestureRecognizer downRecognizer;

		for (int i = 1; i <= 3; i++)
		{
			leftRecognizer = new UISwipeGestureRecognizer();
			rightRecognizer = new UISwipeGestureRecognizer();
			upRecognizer = new UISwipeGestureRecognizer();
			downRecognizer = new UISwipeGestureRecognizer();

			leftRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.LEFT);
			leftRecognizer.setNumberOfTouchesRequired(i);
			leftRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
			addGestureRecognizer(leftRecognizer);

			rightRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.RIGHT);
			rightRecognizer.setNumberOfTouchesRequired(i);
			rightRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
			addGestureRecognizer(rightRecognizer);

			upRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.UP);
			upRecognizer.setNumberOfTouchesRequired(i);
			upRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
			addGestureRecognizer(upRecognizer);

			downRecognizer.setDirection(UISwipeGestureRecognizer.SwipeGestureDirection.DOWN);
			downRecognizer.setNumberOfTouchesRequired(i);
			downRecognizer.addTargetWithAction(this, "didSwipeWithGestureRecognizer");
			addGestureRecognizer(downRecognizer);
		}
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	public Delegate getDelegate()
	{
		return mDelegate;
	}

	public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer)
	{
		// The cast holds because only tap recognizers are wired to this action.
		UITapGestureRecognizer tapRecognizer = (UITapGestureRecognizer) gestureRecognizer;
		if (mDelegate != null)
		{
			// Passes the recognizer's required counts, so a two-finger double tap reports 2 taps
			// and 2 touches.
			mDelegate.blindControlDidTapWithNumberOfTaps(this, tapRecognizer.getNumberOfTapsRequired(), tapRecognizer.getNumberOfTouchesRequired());
		}
	}

	public void didSwipeWithGestureRecognizer(UIGestureRecognizer gestureRecognizer)
	{
		// Only swipe recognizers target this action, so the cast holds.
		UISwipeGestureRecognizer swipeRecognizer = (UISwipeGestureRecognizer) gestureRecognizer;
		if (mDelegate != null)
		{
			mDelegate.blindControlDidSwipeWithDirection(this, swipeRecognizer.getDirection(), swipeRecognizer.getNumberOfTouchesRequired());
		}
	}
}

/*
 * Transparent view that ignores touches and hands all drawing to a pluggable Renderer. Each onDraw
 * passes the canvas and the stored image rect to the renderer, and setting either one invalidates
 * the view so it draws again.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusSbmlImageView extends BKView {
	public interface Renderer {
		public void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView sbmlImageView, Canvas canvas, Rect rect);
	}
	
	private Rect mImageRect;
	private Renderer mRenderer;
	
	public PapyrusSbmlImageView(Context context, Rect frame) {
		super (context, frame);
	}
	
	public void initAttributes() {
		super.initAttributes();
		// Clearing will-not-draw lets onDraw run for this view.
		setWillNotDraw(false);
		setBackgroundColor(Color.TRANSPARENT);
		setUserInteractionEnabled(false);
	}
	
	public void setRenderer(Renderer r) {
		mRenderer = r;
		invalidate();
	}

	public void setImageRect(Rect imageRect) {
		mImageRect = imageRect;
		invalidate();
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ( mRenderer != null ) {
			// mImageRect is null until setImageRect is called and is passed on unchanged.
			mRenderer.sbmlImageViewDidRequestToDrawRect(this, canvas, mImageRect);
		}
	}
}

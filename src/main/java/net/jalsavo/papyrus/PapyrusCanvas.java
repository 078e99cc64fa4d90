/*
 * Draws rectangles, text, line segments, images and CSS-like borders onto an Android Canvas that
 * is supplied through setCanvas, which must happen before any drawing call. One anti-aliased,
 * bitmap-filtering Paint is shared by the rectangle, line and border methods, so color, stroke
 * width and dash effect set by one call stay on it for the next. Border drawing moves a pen
 * through moveTo, lineTo and drawArc, which share an anchor point. Arc angles are given in
 * multiples of π and turned into degrees by radianDivPiToDegree.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Font;

public class PapyrusCanvas {
	
	/**
	 * Target canvas; null until setCanvas is called.
	 */
	private Canvas mImpl;
	private Paint mPaint;
	
	/**
	 * Pen position for lineTo; each lineTo draws from here and then moves it to its end point.
	 */
	private float mAnchorX;
	private float mAnchorY;
	
	public static final int INLINEDIRECTION_BIDIRECTIONAL = 0;
	public static final int INLINEDIRECTION_LEFT_TO_RIGHT = 1;
	public static final int INLINEDIRECTION_RIGHT_TO_LEFT = 2;
	public static final int INLINEDIRECTION_TOP_TO_BOTTOM = 3;
	
	public static final int SIDE_TOP = 0;
	public static final int SIDE_RIGHT = 1;
	public static final int SIDE_BOTTOM = 2;
	public static final int SIDE_LEFT = 3;
	
	public static final int CAP_TOP = 1;
	public static final int CAP_BOTTOM = 2;
	
	public PapyrusCanvas() {
		mPaint = new Paint();
		mPaint.setFilterBitmap(true);
		mPaint.setAntiAlias(true);
	}
	
	public void setCanvas(Canvas canvas) {
		mImpl = canvas;
	}
	
	public Canvas getCanvas() {
		return mImpl;
	}
	
	/**
	 * Corner radii are ordered top-left, top-right, bottom-right, bottom-left; edges are snapped
	 * to whole pixels, e.g. x=10.4 and width=20.3 give l=10 and r=(int)31.2=31.
	 */
	public void fillRect(float x, float y, float width, float height, int color, float borderRadius[]) {
		if (borderRadius != null) {
			float l = (int)(x + 0.5f);
			float t = (int)(y + 0.5f);
			float r = (int)(x + width + 0.5f);
			float b = (int)(y + height + 0.5f);

            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);

            float sRoundedRectCornerScaleFactor = 1.0f;

            // Each corner adds a 90° arc, and arcTo with forceMoveTo false joins it to the
            // previous arc with a straight side: top-left 1.0π..1.5π (180°..270°), top-right
            // 270°..360°, bottom-right 0°..90°, bottom-left 90°..180°. The fill closes the last
            // side back to the first arc.
            PapyrusCanvas.addArcTo(path, l + sRoundedRectCornerScaleFactor * borderRadius[0], t + sRoundedRectCornerScaleFactor * borderRadius[0], borderRadius[0], 0.5f * (float)(2), 0.5f * (float)(3));
            PapyrusCanvas.addArcTo(path, r - sRoundedRectCornerScaleFactor * borderRadius[1], t + sRoundedRectCornerScaleFactor * borderRadius[1], borderRadius[1], 0.5f * (float)(3), 0.5f * (float)(4));
            PapyrusCanvas.addArcTo(path, r - sRoundedRectCornerScaleFactor * borderRadius[2], b - sRoundedRectCornerScaleFactor * borderRadius[2], borderRadius[2], 0.5f * (float)(0), 0.5f * (float)(1));
            PapyrusCanvas.addArcTo(path, l + sRoundedRectCornerScaleFactor * borderRadius[3], b - sRoundedRectCornerScaleFactor * borderRadius[3], borderRadius[3], 0.5f * (float)(1), 0.5f * (float)(2));
            
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.FILL);
            mImpl.drawPath(path, mPaint);
		}
		else {
			mPaint.setColor(color);
			
			float l = (int)(x + 0.5f);
			float t = (int)(y + 0.5f);
			float r = (int)(x + width + 0.5f);
			float b = (int)(y + height + 0.5f);
			
			mImpl.drawRect(l, t, r, b, mPaint);
		}
	}
	
	public void drawText(float x, float y, float width, float height, String text, Font font, int inlineDirection, int color, float mat[]) {
		// The Paint belongs to the font object, so the style, color and alignment set here stay on
		// that font's paint.
		Paint paint = ((PapyrusFont)font).getUIFont().getPaint();
		
		paint.setStyle(Paint.Style.FILL);
		
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);
		
		// mat holds the nine values Matrix.setValues expects; it is concatenated between save and
		// restore so the transform applies only to this text.
		if (mat != null) {
			Matrix matrix = new Matrix();
			matrix.setValues(mat);
			mImpl.save();
			mImpl.concat(matrix);
		}
		
		// Vertical text draws one character per line, each lowered by ii line heights from the
		// first.
		if (inlineDirection == INLINEDIRECTION_TOP_TO_BOTTOM) {
			for (int ii=0; ii<text.length(); ii++) {
				mImpl.drawText(text.substring(ii,ii+1), x, y + font.ascent() + ii*font.lineHeight(), paint);
			}
		}
		else {
			mImpl.drawText(text, x, y + font.ascent(), paint);
		}
		
		if (mat != null) {
			mImpl.restore();
		}
	}
	
	public void drawLines(float points[], float lineWidth, int color) {
		mPaint.setColor(color);
		// Widths below 1 are raised to 1 so hairline segments stay visible.
		mPaint.setStrokeWidth(Math.max(lineWidth, 1.0f));
		
		mImpl.drawLines(points, mPaint);
	}
	
	public void drawImage(float x, float y, float width, float height, UIImage image, String fillMode) {
		int l = (int)(x + 0.5f);
		int t = (int)(y + 0.5f);
		int r = (int)(x + width + 0.5f);
		int b = (int)(y + height + 0.5f);
		
		mPaint.setAlpha(255);

		// The "pattern" mode tiles the bitmap in both directions over the rounded bounds, using
		// the scaled bitmap when the image scale is not 1; any other mode, or a non-bitmap
		// drawable, stretches the drawable to the bounds.
		if (fillMode.equals("pattern") && image.isBitmapDrawable()) {
			BitmapDrawable drawable = (BitmapDrawable)image.getDrawable();
			if (image.getScale() != 1.0f) {
				drawable = (BitmapDrawable)image.getScaledImage().getDrawable();
			}
			drawable.setBounds(l, t, r, b);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.draw(mImpl);
		}
		else {
			Drawable drawable = image.getDrawable();
			drawable.setBounds(l, t, r, b);
			drawable.draw(mImpl);
		}
	}
	
	/**
	 * The four arrays are indexed top, right, bottom, left, and borderRadius uses the corner order
	 * of fillRect, so edge ii lies between corners ii and (ii+1)%4. Each edge with width above 0
	 * is stroked separately inside save/restore so its clip does not reach the other edges.
	 */
	public void drawBorders(float x, float y, float width, float height, float borderWidths[], int borderColors[], String borderStyles[], float borderRadius[]) {
		for (int ii=0; ii<4; ii++) {
			if (borderWidths[ii] <= 0.0f) {
				continue;
			}
			
			// The box is shrunk inward to whole pixels: left and top round up, right and bottom
			// round down.
			float ll = (float)Math.ceil(x);
			float tt = (float)Math.ceil(y);
			float rr = (float)Math.floor(x + width);
			float bb = (float)Math.floor(y + height);
			
			mImpl.save();
			mPaint.setStrokeWidth(Math.max(borderWidths[ii], 1.0f));
			mPaint.setColor(borderColors[ii]);
			
			setLineStyle(borderStyles[ii]);
			
			// The mitre clip is used only when neither corner of this edge is rounded; with
			// rounded corners the lines are drawn unclipped.
			if (borderRadius==null || (borderRadius[ii]==0 && borderRadius[(ii+1)%4]==0)) {
				clipBorderRegion(ii, x, y, width, height, borderWidths);
			}
			
			if (ii == 0) {
				float sw = Math.max(borderWidths[0], 1.0f);
				// Strokes are centered on the line, so the line runs half a stroke inside the box
				// edge, e.g. y=10.2 and width 3 give tt=11 and ty=floor(12.5)=12.
				float ty = (float)Math.floor(tt + sw / 2.0f);
				if (borderRadius!=null && borderRadius[0]>0) {
					float lx = (float)Math.floor(ll + Math.max(borderWidths[3], 1.0f) / 2.0f);
					// Each edge draws the half of each rounded corner next to it: the top edge
					// takes 225°..270° of the top-left arc, and the left edge takes 180°..225° of
					// the same arc.
					drawArc(lx + borderRadius[0], ty + borderRadius[0], borderRadius[0], 1.25f, 1.5f);
					moveTo((float)Math.floor(lx + borderRadius[0] - 0.5f), ty);
				}
				else {
					moveTo(ll, (float)Math.floor(tt + sw / 2.0f));
				}
				if (borderRadius!=null && borderRadius[1]>0) {
					float rx = (float)Math.ceil(rr - Math.max(borderWidths[1], 1.0f) / 2.0f);
					lineTo((float)Math.ceil(rx - borderRadius[1] + 0.5f), ty);
					drawArc(rx - borderRadius[1], ty + borderRadius[1], borderRadius[1], 1.5f, 1.75f);
				}
				else {
					lineTo(rr, ty);
				}
			}
			else if (ii == 1) {
				float rx = (float)Math.ceil(rr - Math.max(borderWidths[1], 1.0f) / 2.0f);
				if (borderRadius!=null && borderRadius[1]>0) {
					float ty = (float)Math.floor(tt + Math.max(borderWidths[0], 1.0f) / 2.0f);
					drawArc(rx - borderRadius[1], ty + borderRadius[1], borderRadius[1], 1.75f, 2.0f);
					moveTo(rx, (float)Math.floor(ty + borderRadius[1] - 0.5f));
				}
				else {
					moveTo(rx, tt);
				}
				if (borderRadius!=null && borderRadius[2]>0) {
					float by = (float)Math.ceil(bb - Math.max(borderWidths[2], 1.0f) / 2.0f);
					lineTo(rx, (float)Math.ceil(by - borderRadius[2] + 0.5f));
					drawArc(rx - borderRadius[2], by - borderRadius[2], borderRadius[2], 0.0f, 0.25f);
				}
				else {
					lineTo(rx, bb);	
				}
			}
			else if (ii == 2) {
				float by = (float)Math.ceil(bb - Math.max(borderWidths[2], 1.0f) / 2.0f);
				if (borderRadius!=null && borderRadius[2]>0) {
					float rx = (float)Math.ceil(rr - Math.max(borderWidths[1], 1.0f) / 2.0f);
					drawArc(rx - borderRadius[2], by - borderRadius[2], borderRadius[2], 0.25f, 0.5f);
					moveTo((float)Math.ceil(rx - borderRadius[2] + 0.5f), by);
				}
				else {
					moveTo(rr, by);
				}
				if (borderRadius!=null && borderRadius[3]>0) {
					float lx = (float)Math.floor(ll + Math.max(borderWidths[3], 1.0f) / 2.0f);
					lineTo((float)Math.floor(lx + borderRadius[3] - 0.5f), by);
					drawArc(lx + borderRadius[3], by - borderRadius[3], borderRadius[3], 0.5f, 0.75f);
				}
				else {
					lineTo(ll, by);
				}
			}
			else {
				float lx = (float)Math.floor(ll + Math.max(borderWidths[3], 1.0f) / 2.0f);
				if (borderRadius!=null && borderRadius[3]>0) {
					float by = (float)Math.ceil(bb - Math.max(borderWidths[2], 1.0f) / 2.0f);
					drawArc(lx + borderRadius[3], by - borderRadius[3], borderRadius[3], 0.75f, 1.0f);
					moveTo(lx, (float)Math.ceil(by - borderRadius[3] + 0.5f));
				}
				else {
					moveTo(lx, bb);
				}
				if (borderRadius!=null && borderRadius[0]>0) {
					float ty = (float)Math.floor(tt + Math.max(borderWidths[0], 1.0f) / 2.0f);
					lineTo(lx, (float)Math.floor(ty + borderRadius[0] - 0.5f));
					drawArc(lx + borderRadius[0], ty + borderRadius[0], borderRadius[0], 1.0f, 1.25f);
				}
				else {
					lineTo(lx, tt);
				}
			}

			mImpl.restore();
		}
	}
	
	/**
	 * Clips to the trapezoid under one edge, whose inner corners are pulled in by the neighbouring
	 * border widths, so two borders meet along a diagonal mitre. Widths below 1 count as 1,
	 * matching the stroke widths.
	 */
	private void clipBorderRegion(int edge, float x, float y, float width, float height, float borderWidths[]) {
		float ll = (float)Math.ceil(x);
		float tt = (float)Math.ceil(y);
		float rr = (float)Math.floor(x + width);
		float bb = (float)Math.floor(y + height);
		
		Path path = new Path();
		
		if (edge == SIDE_TOP) {
			path.moveTo(ll, tt);
			path.lineTo(rr, tt);
			path.lineTo((float)Math.ceil(rr - Math.max(borderWidths[1],1.0f)), (float)Math.floor(tt + Math.max(borderWidths[0],1.0f)));
			path.lineTo((float)Math.floor(ll + Math.max(borderWidths[3],1.0f)), (float)Math.floor(tt + Math.max(borderWidths[0],1.0f)));
		}
		else if (edge == SIDE_RIGHT) {
			path.moveTo(rr, tt);
			path.lineTo(rr, bb);
			path.lineTo((float)Math.ceil(rr - Math.max(borderWidths[1],1.0f)), (float)Math.ceil(bb - Math.max(borderWidths[2],1.0f)));
			path.lineTo((float)Math.ceil(rr - Math.max(borderWidths[1],1.0f)), (float)Math.floor(tt + Math.max(borderWidths[0],1.0f)));
		}
		else if (edge == SIDE_BOTTOM) {
			path.moveTo(rr, bb);
			path.lineTo(ll, bb);
			path.lineTo((float)Math.floor(ll + Math.max(borderWidths[3],1.0f)), (float)Math.ceil(bb - Math.max(borderWidths[2],1.0f)));
			path.lineTo((float)Math.ceil(rr - Math.max(borderWidths[1],1.0f)), (float)Math.ceil(bb - Math.max(borderWidths[2],1.0f)));
		}
		else {
			path.moveTo(ll, bb);
			path.lineTo(ll, tt);
			path.lineTo((float)Math.floor(ll + Math.max(borderWidths[3],1.0f)), (float)Math.floor(tt + Math.max(borderWidths[0],1.0f)));
			path.lineTo((float)Math.floor(ll + Math.max(borderWidths[3],1.0f)), (float)Math.ceil(bb - Math.max(borderWidths[2],1.0f)));
		}
		
		path.close();
		
		try {
			mImpl.clipPath(path);
		}
		catch (UnsupportedOperationException e) {
			try {
				int LAYER_TYPE_SOFTWARE = getClass().getField("LAYER_TYPE_SOFTWARE").getInt(this);
				Method setLayerType = getClass().getMethod("setLayerType", int.class, Paint.class);
				setLayerType.invoke(this, LAYER_TYPE_SOFTWARE, null);
				mImpl.clipPath(path);
			}
			catch (Throwable th) {}
		}
	}
	
	private void moveTo(float x, float y) {
		mAnchorX = x;
		mAnchorY = y;
	}
	
	private void lineTo(float x, float y) {
		mImpl.drawLine(mAnchorX, mAnchorY, x, y, mPaint);
		moveTo(x, y);
	}
	
	/**
	 * Arcs are stroked even if the shared Paint is in fill mode; its previous style is put back
	 * afterwards.
	 */
	private void drawArc(float cx, float cy, float radius, float start, float end) {
		RectF rectF = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		float startAngle = radianDivPiToDegree(start);
		float sweepAngle = radianDivPiToDegree(end - start);
		
		Paint.Style oldStyle = mPaint.getStyle();
		
		mPaint.setStyle(Paint.Style.STROKE);
		mImpl.drawArc(rectF,  startAngle, sweepAngle, false, mPaint);
		mPaint.setStyle(oldStyle);
	}
	
	/**
	 * Sets or clears the dash effect on the shared Paint; names not matched, such as "solid", give
	 * a solid line. A "dash-" style lists the intervals itself, e.g. "dash-3-1" gives on 3, off 1.
	 */
	private void setLineStyle(String lineStyle) {
		float[] lineIntervals = null;
		
		if (lineStyle.equals("stitch")) {
			lineIntervals = new float[] { 6, 2, 2, 4 };
		}
		else if (lineStyle.equals("dashed")) {
			lineIntervals = new float[] { 4, 4 };
		}
		else if (lineStyle.equals("dotted")) {
			lineIntervals = new float[] { 2, 2 };
		}
		else if (lineStyle.startsWith("dash-")) {
			String[] token = lineStyle.substring("dash-".length()).split("-");
			lineIntervals = new float[token.length];
			for (int ii=0; ii<token.length; ii++) {
				lineIntervals[ii] = NSString.floatValue(token[ii]);
			}
		}
		
		if (lineIntervals != null) {
			DashPathEffect pathEffect = new DashPathEffect(lineIntervals, 0.0f);
			mPaint.setPathEffect(pathEffect);
		}
		else {
			mPaint.setPathEffect(null);
		}
	}
	
	private static void addArcTo(Path path, float x, float y, float radius, float start, float end) {
        RectF r = new RectF(x - radius, y - radius, x + radius, y + radius);
        float startAngle = PapyrusCanvas.radianDivPiToDegree(start);
        float sweepAngle = PapyrusCanvas.radianDivPiToDegree(end - start);
        
        path.arcTo(r, startAngle, sweepAngle, false);
    }
    
	/**
	 * Takes an angle in units of π and returns degrees, e.g. 1.5 gives 270, which on the y-down
	 * canvas points straight up.
	 */
	private static float radianDivPiToDegree(double x) {
        return (float)(x * 180);
    }
	
}

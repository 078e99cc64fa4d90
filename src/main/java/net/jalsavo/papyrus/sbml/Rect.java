/*
 * A mutable float rectangle given by origin x, y and width, height. Each geometric operation
 * returns a new Rect and leaves the receiver unchanged. Negative sizes are neither normalized nor
 * clamped. Containment and intersection tests use strict comparisons, so shared edges do not
 * count.
 */
package net.jalsavo.papyrus.sbml;

public class Rect implements Cloneable {

	public float x = 0;
	public float y = 0;
	public float width = 0;
	public float height = 0;

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rect(float x, float y, Size size) {
		this.x = x;
		this.y = y;
		this.width = size.width;
		this.height = size.height;
	}

	public Rect(Point origin, Size size) {
		this.x = origin.x;
		this.y = origin.y;
		this.width = size.width;
		this.height = size.height;
	}

	public Rect(Rect rect) {
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
	}

	public Rect(Size size) {
		this.x = 0;
		this.y = 0;
		this.width = size.width;
		this.height = size.height;
	}

	/**
	 * Rounds the edges rather than the size, so the width can change. For example, x 0.2 and width
	 * 1.6 give x1 1 and x2 ceil(1.8) = 2, so the width becomes 1.
	 */
	public Rect ceil() {
		float x1 = (float)Math.ceil(this.x);
		float y1 = (float)Math.ceil(this.y);
		float x2 = (float)Math.ceil(this.x + this.width);
		float y2 = (float)Math.ceil(this.y + this.height);
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	@Override
	public Rect clone() {
		try {
			final Rect rect = (Rect)super.clone();
			return rect;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	public boolean contains(Point point) {
		// Points on an edge are outside. For rect (0,0,10,10), the point (0,5) gives false and
		// (5,5) gives true.
		return this.x < point.x
				&& this.x + this.width > point.x
				&& this.y < point.y
				&& this.y + this.height > point.y;
	}

	@Override
	public boolean equals(java.lang.Object rect) {
		if (rect == this)
			return true;

		if (rect instanceof Rect) {
			final Rect r = (Rect)rect;
			// Exact float comparison, so values that differ by rounding error are unequal.
			return this.x == r.x && this.y == r.y && this.width == r.width && this.height == r.height;
		}

		// Fall back to super implementation...
		return super.equals(rect);
	}

	/**
	 * Floors both edges the same way ceil() rounds them up, e.g. x 0.8 and width 1.6 give x1 0 and
	 * x2 floor(2.4) = 2, so the width becomes 2.
	 */
	public Rect floor() {
		float x1 = (float)Math.floor(this.x);
		float y1 = (float)Math.floor(this.y);
		float x2 = (float)Math.floor(this.x + this.width);
		float y2 = (float)Math.floor(this.y + this.height);
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	public Point getCenter() {
		return new Point(this.x + this.width / 2, this.y + this.height / 2);
	}

	public float getMaxX() {
		return this.x + this.width;
	}

	public float getMaxY() {
		return this.y + this.height;
	}

	public float getMidX() {
		return this.x + this.width / 2;
	}

	public float getMidY() {
		return this.y + this.height / 2;
	}

	public float getMinX() {
		// An alias to "x" property.
		return this.x;
	}

	public float getMinY() {
		// An alias to "y" property.
		return this.y;
	}

	/**
	 * Moves each side inward by w horizontally and h vertically, so (0,0,10,10).inset(2,3) gives
	 * (2,3,6,4). Negative values grow the rect, and an inset larger than half the size leaves a
	 * negative width or height.
	 */
	public Rect inset(float w, float h) {
		final float x1 = this.x + w;
		final float y1 = this.y + h;
		final float width = this.width - w * 2;
		final float height = this.height - h * 2;
		return new Rect(x1, y1, width, height);
	}

	/**
	 * Disjoint rects give a negative width or height instead of null. For example, (0,0,5,5) with
	 * (10,0,5,5) gives x1 10 and x2 5, so the width is -5; check intersects() first.
	 */
	public Rect intersection(Rect rect) {
		final float x1 = Math.max(this.x, rect.x);
		final float y1 = Math.max(this.y, rect.y);
		final float x2 = Math.min(this.getMaxX(), rect.getMaxX());
		final float y2 = Math.min(this.getMaxY(), rect.getMaxY());
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	public boolean intersects(Rect rect) {
		// Strict inequalities, so rects that only touch along an edge do not intersect.
		return this.x < rect.x + rect.width && rect.x < this.x + this.width
				&& this.y < rect.y + rect.height && rect.y < this.y + this.height;
	}

	public Rect offset(float x, float y) {
		return new Rect(this.x + x, this.y + y, this.width, this.height);
	}

	public Point origin() {
		return new Point(this.x, this.y);
	}

	public Rect round() {
		// Math.round(float) returns an int rounded half up, which is widened back to float; edges
		// are rounded, not the size.
		float x1 = Math.round(this.x);
		float y1 = Math.round(this.y);
		float x2 = Math.round(this.x + this.width);
		float y2 = Math.round(this.y + this.height);
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}

	public Size size() {
		return new Size(this.width, this.height);
	}

	@Override
	public String toString() {
		return String.format("{ %f, %f, %f, %f }", this.x, this.y, this.width, this.height);
	}

	public Rect union(Rect rect) {
		// Returns the smallest rect covering both, including the origin of a zero-size rect.
		final float x1 = Math.min(this.x, rect.x);
		final float y1 = Math.min(this.y, rect.y);
		final float x2 = Math.max(this.getMaxX(), rect.getMaxX());
		final float y2 = Math.max(this.getMaxY(), rect.getMaxY());
		return new Rect(x1, y1, x2 - x1, y2 - y1);
	}
}

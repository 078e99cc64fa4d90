/*
 * A Rect that also carries a text range (location and length) and a vertical flag, as returned by
 * Page.getTextRects and getWordRects. The range is half-open, ending at getMaxRange().
 */
package net.jalsavo.papyrus.sbml;

public class TextRect extends Rect {

	public long location = 0;
	public long length = 0;
	public boolean isVertical = false;

	public TextRect(float x, float y, float width, float height, long location, long length, boolean isVertical) {
		super(x, y, width, height);
		this.location = location;
		this.length = length;
		this.isVertical = isVertical;
	}

	@Override
	public boolean equals(java.lang.Object rect) {
		if (rect == this)
			return true;

		if (rect instanceof TextRect) {
			final TextRect r = (TextRect)rect;
			// Unlike Rect.equals, this also compares the range and the vertical flag.
			return this.x == r.x
					&& this.y == r.y
					&& this.width == r.width
					&& this.height == r.height
					&& this.location == r.location
					&& this.length == r.length
					&& this.isVertical == r.isVertical;
		}

		// Fall back to super implementation...
		return super.equals(rect);
	}

	public long getMaxRange() {
		// Exclusive end of the range: location 10 with length 5 gives 15.
		return this.location + this.length;
	}

	public boolean isInRange(long location) {
		// Half-open test: location 10 with length 5 covers 10 to 14, so 15 is outside. A length of
		// 0 matches nothing.
		return this.location <= location && (this.location + this.length) > location;
	}
}

/*
 * A mutable width and height pair; ceil, floor, round and swap each return a new Size.
 * hasSameOrientation compares both aspect ratios against 1.
 */
package net.jalsavo.papyrus.sbml;

public class Size implements Cloneable {

	public float width = 0;
	public float height = 0;

	public Size() {
	}

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public Size ceil() {
		return new Size((float)Math.ceil(this.width), (float)Math.ceil(this.height));
	}

	@Override
	public Size clone() {
		try {
			final Size size = (Size)super.clone();
			return size;
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	@Override
	public boolean equals(java.lang.Object size) {
		if (size instanceof Size) {
			final Size s = (Size)size;
			// Exact float comparison of both dimensions.
			return s.width == this.width && s.height == this.height;
		}

		// Fall back to super implementation...
		return super.equals(size);
	}

	public Size floor() {
		return new Size((float)Math.floor(this.width), (float)Math.floor(this.height));
	}

	public boolean hasSameOrientation(Size size) {
		// Float division does not throw here: a zero height gives Infinity, which counts as
		// landscape, and 0 by 0 gives NaN, which fails every comparison and so yields false. For
		// example, 1920x1080 and 800x600 both have ratios above 1, so the result is true.
		final float r1 = this.width / this.height;
		final float r2 = size.width / size.height;

		return r1 > 1 && r2 > 1
				|| r1 < 1 && r2 < 1
				|| r1 == 1 && r2 == 1;
	}

	public Size round() {
		// Math.round(float) returns an int rounded half up, widened back to float.
		return new Size(Math.round(this.width), Math.round(this.height));
	}

	public Size swap() {
		return new Size(this.height, this.width);
	}
}

package net.jalsavo.papyrus.sbml;

/**
 * Mutable insets of the four sides of a box (padding, margin). The constructor takes them in the
 * order of a CSS shorthand: top, right, bottom, left.
 */
public class Side implements Cloneable {

	public float top = 0;
	public float right = 0;
	public float bottom = 0;
	public float left = 0;

	public Side(float top, float right, float bottom, float left) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}

	@Override
	public Side clone() {
		try {
			return (Side)super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	@Override
	public boolean equals(java.lang.Object side) {
		if (side == this)
			return true;

		if (side instanceof Side) {
			final Side s = (Side)side;
			// Exact float comparison of all four fields.
			return this.top == s.top && this.right == s.right && this.bottom == s.bottom && this.left == s.left;
		}

		return false;
	}

	@Override
	public int hashCode() {
		int hash = Float.floatToIntBits(this.top);
		hash = 31 * hash + Float.floatToIntBits(this.right);
		hash = 31 * hash + Float.floatToIntBits(this.bottom);
		return 31 * hash + Float.floatToIntBits(this.left);
	}

	@Override
	public String toString() {
		return String.format("{ %f, %f, %f, %f }", this.top, this.right, this.bottom, this.left);
	}
}

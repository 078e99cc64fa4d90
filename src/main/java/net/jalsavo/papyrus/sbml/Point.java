/*
 * A mutable 2-D float point with exact value equality, a field-by-field clone and a readable
 * string form.
 */
package net.jalsavo.papyrus.sbml;

/**
 * Mutable float point, the companion of Rect and Size.
 */
public class Point implements Cloneable {

	public float x = 0;
	public float y = 0;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Point clone() {
		try {
			return (Point)super.clone();
		} catch (CloneNotSupportedException ex) {
			// Point implements Cloneable, so super.clone does not throw and this branch is not
			// reached.
			return null;
		}
	}

	@Override
	public boolean equals(java.lang.Object point) {
		if (point == this)
			return true;

		if (point instanceof Point) {
			final Point p = (Point)point;
			// Exact float comparison of both fields.
			return this.x == p.x && this.y == p.y;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(this.x) + Float.floatToIntBits(this.y);
	}

	@Override
	public String toString() {
		// %f prints six decimals, so Point(1.5f, 2f) gives "{ 1.500000, 2.000000 }".
		return String.format("{ %f, %f }", this.x, this.y);
	}
}

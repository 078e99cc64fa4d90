package net.jalsavo.papyrus.basekit;

/**
 * 2-D affine transform, the matrix
 * <pre>
 * | a  b  0 |
 * | c  d  0 |
 * | tx ty 1 |
 * </pre>
 * that maps (x, y) to (a*x + c*y + tx, b*x + d*y + ty). Views apply it around their centre, as
 * scale, rotation and translation. Angles are in degrees, as Android's View.setRotation takes
 * them; positive angles turn clockwise on screen.
 */
public class CGAffineTransform {

    public final float a, b, c, d, tx, ty;

    public CGAffineTransform(float a, float b, float c, float d, float tx, float ty) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.tx = tx;
        this.ty = ty;
    }

    public static CGAffineTransform identity() {
        return new CGAffineTransform(1, 0, 0, 1, 0, 0);
    }

    public static CGAffineTransform makeScale(float sx, float sy) {
        return new CGAffineTransform(sx, 0, 0, sy, 0, 0);
    }

    public static CGAffineTransform makeRotation(float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        return new CGAffineTransform(cos, sin, -sin, cos, 0, 0);
    }

    public static CGAffineTransform makeTranslation(float tx, float ty) {
        return new CGAffineTransform(1, 0, 0, 1, tx, ty);
    }

    /**
     * This transform followed by other.
     */
    public CGAffineTransform concat(CGAffineTransform other) {
        return new CGAffineTransform(
                a * other.a + b * other.c,
                a * other.b + b * other.d,
                c * other.a + d * other.c,
                c * other.b + d * other.d,
                tx * other.a + ty * other.c + other.tx,
                tx * other.b + ty * other.d + other.ty);
    }

    /**
     * Length of the transformed x axis; a mirrored transform still reads positive.
     */
    public float getScaleX() {
        return (float) Math.hypot(a, b);
    }

    /**
     * Negative when the transform mirrors.
     */
    public float getScaleY() {
        float scaleX = getScaleX();
        return (scaleX != 0) ? (a * d - b * c) / scaleX : (float) Math.hypot(c, d);
    }

    /**
     * Angle of the transformed x axis in degrees.
     */
    public float getRotation() {
        return (float) Math.toDegrees(Math.atan2(b, a));
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof CGAffineTransform) {
            CGAffineTransform t = (CGAffineTransform) object;
            return a == t.a && b == t.b && c == t.c && d == t.d && tx == t.tx && ty == t.ty;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Float.floatToIntBits(a + 0.0f);
        hash = hash * 31 + Float.floatToIntBits(b + 0.0f);
        hash = hash * 31 + Float.floatToIntBits(c + 0.0f);
        hash = hash * 31 + Float.floatToIntBits(d + 0.0f);
        hash = hash * 31 + Float.floatToIntBits(tx + 0.0f);
        return hash * 31 + Float.floatToIntBits(ty + 0.0f);
    }

    @Override
    public String toString() {
        return String.format("[%f, %f, %f, %f, %f, %f]", a, b, c, d, tx, ty);
    }
}

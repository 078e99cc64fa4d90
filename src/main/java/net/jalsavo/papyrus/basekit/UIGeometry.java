/*
 * Holds UIEdgeInsets, a mutable value of four float insets that compares and hashes by value. Its
 * fields are public, so changing one also changes its equals and hashCode results.
 */
package net.jalsavo.papyrus.basekit;

public class UIGeometry {
    /**
     * Insets of the four edges; positive values move an edge inwards.
     */
    public static class UIEdgeInsets {
        public float top;
        public float left;
        public float bottom;
        public float right;

        public UIEdgeInsets(float top, float left, float bottom, float right) {
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
        }

        @Override
        public boolean equals(Object object) {
            // The instanceof test also turns away null and other types.
            if (object instanceof UIEdgeInsets) {
                UIEdgeInsets insets = (UIEdgeInsets) object;
                return insets.top == top && insets.left == left && insets.bottom == bottom && insets.right == right;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the fields in the order top, left, bottom, right, multiplying by 31 at each
            // step, so insets with the same values in other places usually hash differently.
            int hash = Float.floatToIntBits(top);
            hash = hash * 31 + Float.floatToIntBits(left);
            hash = hash * 31 + Float.floatToIntBits(bottom);
            return hash * 31 + Float.floatToIntBits(right);
        }
    }
}

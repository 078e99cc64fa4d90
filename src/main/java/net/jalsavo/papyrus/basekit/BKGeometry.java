/*
 * Shared geometry definitions: orientation bit masks, gravity and direction enums, and float angle
 * conversions.
 */
package net.jalsavo.papyrus.basekit;

public class BKGeometry {

    public static final int BKOrientationMaskNone = 0;
    /**
     * Each mask is one bit at the orientation's ordinal: Portrait is 1 << 1 = 2, Landscape is 1 <<
     * 2 = 4 and All is 6. Reordering BKOrientation changes these values.
     */
    public static final int BKOrientationMaskPortrait = (1 << BKOrientation.Portrait.ordinal());
    public static final int BKOrientationMaskLandscape = (1 << BKOrientation.Landscape.ordinal());
    public static final int BKOrientationMaskAll = (BKOrientationMaskPortrait | BKOrientationMaskLandscape);

    public static enum BKOrientation {
        Unknown,
        Portrait,
        Landscape
    }

    public static enum BKGravity {
        Center,
        Top,
        Bottom,
        Left,
        Right,
        TopLeft,
        BottomLeft,
        TopRight,
        BottomRight;

        /**
         * Each corner counts for both of its edges, so TopLeft is both top and left.
         */
        public static boolean isTop(BKGravity gravity) {
            return gravity == BKGravity.Top ||
                    gravity == BKGravity.TopLeft ||
                    gravity == BKGravity.TopRight;
        }

        public static boolean isBottom(BKGravity gravity) {
            return gravity == BKGravity.Bottom ||
                    gravity == BKGravity.BottomLeft ||
                    gravity == BKGravity.BottomRight;
        }

        public static boolean isLeft(BKGravity gravity) {
            return gravity == BKGravity.Left ||
                    gravity == BKGravity.TopLeft ||
                    gravity == BKGravity.BottomLeft;
        }

        public static boolean isRight(BKGravity gravity) {
            return gravity == BKGravity.Right ||
                    gravity == BKGravity.TopRight ||
                    gravity == BKGravity.BottomRight;
        }

        /**
         * Horizontal center means neither left nor right: Center, Top and Bottom. TopLeft gives
         * false here and true for isTop and isLeft.
         */
        public static boolean isHorzCenter(BKGravity gravity) {
            return gravity == BKGravity.Center ||
                    gravity == BKGravity.Top ||
                    gravity == BKGravity.Bottom;
        }

        /**
         * Vertical center means neither top nor bottom: Center, Left and Right; Center is the only
         * gravity true for both center checks.
         */
        public static boolean isVertCenter(BKGravity gravity) {
            return gravity == BKGravity.Center ||
                    gravity == BKGravity.Left ||
                    gravity == BKGravity.Right;
        }
    }

    public static enum BKDirection {
        None,
        Center,
        Left,
        Right,
        Up,
        Down
    }

    public static float radiansToDegrees(float radians) {
        return (float)Math.toDegrees(radians);
    }

    /**
     * The float widens to double for Math.toRadians and is cast back, so 180 gives about
     * 3.1415927.
     */
    public static float degreesToRadians(float degrees) {
        return (float)Math.toRadians(degrees);
    }
}

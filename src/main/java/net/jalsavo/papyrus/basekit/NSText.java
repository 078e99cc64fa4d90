/*
 * Holds a text alignment enum together with a parser that turns lowercase names into values.
 */
package net.jalsavo.papyrus.basekit;

public class NSText {
    public enum NSTextAlignment {
        Left,
        Right,
        Center;

        /**
         * Matching is exact and case-sensitive, so any other string, such as "Center", falls back
         * to Left, and a null value throws.
         */
        public static NSTextAlignment parseValue(String value) {
            if (value.equals("left")) {
                return Left;
            }
            else if (value.equals("center")) {
                return Center;
            }
            else if (value.equals("right")) {
                return Right;
            }
            return Left;
        }
    }
}

/*
 * Wraps a regular-expression pattern for a character class. getWhitespaceCharacterSet builds one
 * for \s, which matches any whitespace character.
 */
package net.jalsavo.papyrus.basekit;

public class NSCharacterSet {

    //
    // Instance members
    //

    private String mPattern;

    //
    // Class methods
    //

    public static NSCharacterSet getWhitespaceCharacterSet() {
        return new NSCharacterSet("\\s");
    }

    //
    // Constructor
    //

    public NSCharacterSet (String pattern) {
        mPattern = pattern;
    }

    //
    // Instance methods
    //

    public String getPattern() {
        return mPattern;
    }
}

package net.jalsavo.papyrus.basekit;

public class NSParagraphStyle {
    public enum NSLineBreakMode {
        WordWrapping,
        CharWrapping,
        TruncatingHead,
        TruncatingMiddle,
        TruncatingTail;

        /**
         * Takes the names of the "lineBreakMode" layout attribute, such as "wordWrapping" or
         * "truncatingTail", with any case. Any other value gives WordWrapping.
         */
        public static NSLineBreakMode parseValue(String value) {
            for (NSLineBreakMode mode : values()) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return WordWrapping;
        }
    }
}

/*
 * Holds the enum of media kinds: video, audio or text.
 */
package net.jalsavo.papyrus.basekit;

public class AVMediaFormat {

    public enum AVMediaType {
        Video,
        Audio,
        Text,
    }
}

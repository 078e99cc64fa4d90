/*
 * Static audio focus request and abandon methods. Neither method has any effect.
 */
package net.jalsavo.papyrus.basekit;

public class AudioUtils {
    
    public static void requestAudioFocus() {
    }
    
    public static void abandonAudioFocus() {
    }
}

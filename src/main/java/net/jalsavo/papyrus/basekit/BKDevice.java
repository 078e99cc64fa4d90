/*
 * Reports screen shape independent of rotation; the Observer interface only declares an
 * orientation callback.
 */
package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Size;

public class BKDevice {

    public interface Observer {
        void deviceDidChangeOrientation(UIApplication.UIInterfaceOrientation orientation);
    }

    /**
     * Divides the longer side by the shorter, so 1080 by 1920 and 1920 by 1080 both give about
     * 1.778.
     */
    public static float getScreenAspectRatio() {
        Size screenSize = BaseKit.getScreenSize();
        float width, height;
        if (screenSize.width > screenSize.height) {
            width = screenSize.width;
            height = screenSize.height;
        }
        else {
            width = screenSize.height;
            height = screenSize.width;
        }
        return width / height;
    }
}

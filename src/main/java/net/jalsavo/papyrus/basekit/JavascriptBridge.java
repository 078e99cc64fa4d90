/*
 * Receives string messages from web page scripts through postMessage, which JavascriptInterface
 * exposes to a WebView, and forwards each one, tagged with this bridge's name, to onMessage for
 * subclasses to handle.
 */
package net.jalsavo.papyrus.basekit;

import android.webkit.JavascriptInterface;

public class JavascriptBridge {

    private String mName;

    public JavascriptBridge(String name) {
        this.mName = name;
    }

    @JavascriptInterface
    public void postMessage(String message) {
        this.onMessage(this.mName, message);
    }

    protected void onMessage(String name, String message) {
        // To be overridden in a derived class
    }

}

/*
 * Passes string messages between native code and a page's WebViewBridge JavaScript object.
 * Outgoing messages are escaped into a single-quoted literal and pushed by evaluating a script in
 * the web view, while an incoming "wvb" URL makes the bridge fetch the pending value from the page
 * and hand it to a public method on the target chosen by the URL host. A web view and a target
 * must both be set before messages flow either way.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.lang.reflect.Method;

public class BKWebViewBridge {
    private BKWebView mWebView;
    private Object mTarget;

    public void setWebView(BKWebView webView) {
        mWebView = webView;
    }

    public BKWebView getWebView() {
        return mWebView;
    }

    public void setTarget(Object target) {
        mTarget = target;
    }

    public Object getTarget() {
        return mTarget;
    }

    public void sendMessage(String message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        String script = String.format("(function(){ if (WebViewBridge && WebViewBridge.__push__) { WebViewBridge.__push__('%s'); } }());", escapeJavascriptString(String.valueOf(message)));
        mWebView.evaluateJavascript(script);
    }

    private static String escapeJavascriptString(String string) {
        StringBuilder builder = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\': builder.append("\\\\"); break;
                case '\'': builder.append("\\'"); break;
                case '"': builder.append("\\\""); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                // Angle brackets are sent as Unicode escapes, so the literal never holds a raw <
                // or >.
                case '<': builder.append("\\u003c"); break;
                case '>': builder.append("\\u003e"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        builder.append(String.format("\\u%04x", (int)c));
                    } else {
                        builder.append(c);
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Returns true for "wvb" URLs, so the caller can stop their navigation; the page value arrives
     * later through the callback.
     */
    public boolean handleURL(final Uri url) {
        if (url.getScheme().equals("wvb")) {
            mWebView.evaluateJavascript("WebViewBridge.__fetch__()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // The page's reply is searched with a pattern that captures everything between
                    // its first and last double quote, passing 1 as the last argument.
                    String stringValue = NSString.searchStringWithPattern(value, "\"(.*)\"", 1);
                    try {
                        String methodName = String.format("webViewBridge%s", StringUtils.capitalize(url.getHost()));
                        Method method = mTarget.getClass().getMethod(methodName, BKWebViewBridge.class, String.class);
                        if (method != null) {
                            method.invoke(mTarget, BKWebViewBridge.this, stringValue);
                        }
                    }
                    catch (Exception e) {
                        // Any failure to find or invoke the handler is printed and swallowed, so
                        // the page gets no error back.
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }
}

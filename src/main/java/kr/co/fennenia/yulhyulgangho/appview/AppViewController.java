/*
 * Reports the screen name as this controller's identifier when one is set, and otherwise falls
 * back to the inherited name.
 */
package kr.co.fennenia.yulhyulgangho.appview;

public class AppViewController extends net.jalsavo.bookapp.appview.AppViewController {

    @Override
    protected String getScreenName() {
        String identifier = getIdentifier();
        if (identifier != null) return identifier;
        return super.getScreenName();
    }

}

/*
 * Base class for the book view's media bars. It keeps the theme and orientation, reapplies the
 * theme whenever either is set, and defines the Delegate callbacks a bar uses to report finishing,
 * a close request, and next or previous requests. Its playback methods do nothing and report not
 * playing, and applyTheme is empty, so subclasses override them.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;

public class PapyrusBookViewMediaBar extends BKView {

    /**
     * Callbacks from a bar to its owner; every method receives the bar that sent it.
     */
    public interface Delegate {
        void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar sender, boolean successfully);
        void mediaBarDidRequestToClose(PapyrusBookViewMediaBar sender);
        void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar sender);
        void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar sender);
    }

    protected PapyrusBook.Orientation mOrientation;
    protected String mTheme;

    /* constructor */

    public PapyrusBookViewMediaBar(Context context) {
        super(context);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookViewMediaBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* properties */

    private Delegate mDelegate;

    /**
     * Sets only this class's private field; a subclass that overrides setDelegate without calling
     * super leaves this field, used by closeButtonPressed, unset.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /* public methods */

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // Both fields start null, so an override of applyTheme may see a null theme or orientation
        // until both setters have run.
        mOrientation = orientation;
        this.applyTheme(mTheme, mOrientation);
    }

    public void setTheme(String themeName) {
        mTheme = themeName;
        this.applyTheme(mTheme, mOrientation);
    }

    public boolean isPlaying() {
        return false;
    }
    public boolean isPaused() {
        return false;
    }
    public void play() {}
    public void pause() {}
    public void stop() {}

    protected void closeButtonPressed(View sender) {
        // Needs a delegate set through this class's setDelegate.
        mDelegate.mediaBarDidRequestToClose(this);
    }

    protected void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
    }

}

/*
 * Page control that uses resource images for its page dots, loading them in initAttributes after
 * the base setup.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPageControl extends BKPageControl {

    //-----------------------------------------------------------------
    // Initializing
    //-----------------------------------------------------------------
    public PapyrusPageControl(Context context) {
        super(context);
    }
    public PapyrusPageControl(Context context, Rect rect) {
        super(context, rect);
    }
    public PapyrusPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusPageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------
    // View Loading
    //-------------------------------------------------------------------
    @Override
    public void initAttributes() {
        super.initAttributes();
        // Runs after the base initAttributes, so any dot images the base setup assigns are
        // replaced by the ones loaded here.
        this.initPageDots();
    }

    //-------------------------------------------------------------------
    // Setting page dot images
    //-------------------------------------------------------------------
    private void initPageDots() {
        // Both images are looked up by resource name and passed on exactly as returned, including
        // when a lookup yields null.
        UIImage active = UIImage.getResourceImageNamed("pagecontrol_active_dot");
        this.setActivePageDot(active);

        UIImage inactive = UIImage.getResourceImageNamed("pagecontrol_inactive_dot");
        this.setInactivePageDot(inactive);
    }
}

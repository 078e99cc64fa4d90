/*
 * A BKView that carries a reuse identifier, fixed at construction, and a settable avoidsReusing
 * flag that callers can read back; release adds nothing to BKView's.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;

public class BKBookPageView extends BKView {
    private String mReuseIdentifier;
    private boolean mAvoidsReusing;

    public BKBookPageView(Context context, String reuseIdentifier) {
        super(context);
        mReuseIdentifier = reuseIdentifier;
    }

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    public void setAvoidsReusing(boolean avoidsReusing) {
        mAvoidsReusing = avoidsReusing;
    }

    public boolean avoidsReusing() {
        return mAvoidsReusing;
    }

    @Override
    public void release() {
        super.release();
    }
}

/*
 * Shows one page of a PDF in a BKPdfPageView that fills this object view. setObject takes the
 * document from the url property or a named resource, and the page from the page property, which
 * defaults to 1. With lazy loading, which is the default, the page loads on activation and unloads
 * on deactivation; otherwise it loads as soon as the object is set. Release always unloads it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKPdfPageView;
import net.jalsavo.papyrus.basekit.UITapGestureRecognizer;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusPdfPageView extends PapyrusObjectView {

    protected BKPdfPageView mPdfView;
    private   Uri           mURL;
    private   int           mPage;
    private   boolean       mLoadsImmediately;

    public PapyrusPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Created in initSubviews, so setObject, setURL and the bounce accessors all depend on it
        // already existing.
        mPdfView = new BKPdfPageView(getContext(), getBounds());
        mPdfView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize); // flexible width and height
        this.addView(mPdfView);
    }

    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        // The action is passed as a method name string rather than a reference, and a single tap
        // triggers it.
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        this.addGestureRecognizer(tapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A url property takes priority, and the filename resource is looked up only when no URL
        // is given. If neither is present, mURL stays null and nothing is ever loaded.
        Uri URL = URLForProperty("url");

        if (URL == null) {
            /* Resource */
            String filename = valueForProperty("filename", null);
            if (filename != null)
                URL = getResourceURLWithName(filename);
        }

        /* URL */
        mURL = URL;

        /* page */
        mPage = intValueForProperty("page", 1);

        /* lazy-loading */
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        if (mLoadsImmediately && URL != null)
            mPdfView.loadWithURL(URL, mPage);
    }

    public void setURL(Uri URL, int page) {
        mURL = URL;
        mPage = page;
        // Loads right away, even for lazy views, unless the view is already destroyed; the stored
        // URL and page are updated either way.
        if (!destroyed() && mURL != null)
            mPdfView.loadWithURL(URL, page);
    }

    public Uri getURL() {
        return (mURL);
    }

    public int getPage() {
        return (mPage);
    }

    public void setBounces(boolean bounces) {
        mPdfView.setBounces(bounces);
    }

    public boolean bounces() {
        return (mPdfView.bounces());
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        if (!mLoadsImmediately && mURL != null)
            mPdfView.loadWithURL(mURL, mPage);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        // Deactivation unloads lazy views to free the page; activation loads them again.
        if (!mLoadsImmediately)
            mPdfView.unload();
    }

    @Override
    public void release() {
        super.release();
        // Unloads immediate-loading views too, which didDeactivate leaves loaded.
        mPdfView.unload();
    }

}

/*
 * Wraps a PDF viewer child that onCreateView builds from the layout attributes and sizes to fill
 * this view, tracking its bounds. loadWithURL records a document URI and page index, which the
 * getters return; the child viewer is not given them here.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

import net.jalsavo.papyrus.sbml.Rect;

public class BKPdfPageView extends BKView {
    private Uri mURL;
    private int mPage;
    private PDFView mPdfView;

    public BKPdfPageView(Context context) {
        super(context);
    }

    public BKPdfPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPdfPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        mPdfView = new PDFView(this.getContext(), attrs);
        // Frame is set to the current bounds, and the flexible mask keeps it matching whenever
        // this view resizes.
        UIView.setFrame(mPdfView, this.getBounds());
        UIView.setAutoresizingMask(mPdfView, UIView.UIViewAutoresizingFlexibleSize);
        mPdfView.setBackgroundColor(0);
        this.addView(mPdfView);
    }

    public void unload() {
    }

    public void loadWithURL(Uri url, int page) {
        mURL = url;
        mPage = page;
    }

    public Uri getURL() {
        return mURL;
    }

    public int getPage() {
        return mPage;
    }

    /**
     * Always reports no bounce, and setBounces ignores its argument, so the two stay consistent.
     */
    public boolean bounces() {
        return false;
    }

    public void setBounces(boolean bounces) {
    }
}

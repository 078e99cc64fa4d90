// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc.pdfviewer), which no registry
// here serves. A view that shows one page of a PDF, rendered by Android's own PdfRenderer and
// fitted into the view; fromUri(uri).defaultPage(index).load() picks the document and the page
// (0-based), recycle() lets the page go.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public class PDFView extends ImageView {
    private static final String TAG = "PDFView";

    private Bitmap mPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public void recycle() {
        setImageDrawable(null);
        if (mPage != null) {
            mPage.recycle();
            mPage = null;
        }
    }

    public class Configurator {
        private final Uri mUri;
        private int mDefaultPage;

        private Configurator(Uri uri) {
            mUri = uri;
        }

        public Configurator defaultPage(int pageIndex) {
            mDefaultPage = pageIndex;
            return this;
        }

        public void load() {
            recycle();
            Bitmap bitmap = render(mUri, mDefaultPage);
            if (bitmap != null) {
                mPage = bitmap;
                setImageBitmap(bitmap);
            }
        }
    }

    private Bitmap render(Uri uri, int pageIndex) {
        ParcelFileDescriptor fd = null;
        try {
            fd = getContext().getContentResolver().openFileDescriptor(uri, "r");
            PdfRenderer renderer = new PdfRenderer(fd);
            fd = null; // the renderer owns and closes it
            try {
                int count = renderer.getPageCount();
                if (count == 0) {
                    return null;
                }
                PdfRenderer.Page page = renderer.openPage(Math.max(0, Math.min(pageIndex, count - 1)));
                try {
                    // Fit the page into the view; before layout, take the page's own size at the screen's density.
                    float scale = getResources().getDisplayMetrics().densityDpi / 72f;
                    if (getWidth() > 0 && getHeight() > 0) {
                        scale = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
                    }
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                            Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                } finally {
                    page.close();
                }
            } finally {
                renderer.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot show " + uri, e);
            return null;
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

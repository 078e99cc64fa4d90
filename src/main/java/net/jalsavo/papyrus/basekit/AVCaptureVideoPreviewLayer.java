/*
 * A TextureView that acts as its own surface listener and hands itself to the capture session as
 * the preview layer once its surface texture exists. Size changes and per-frame updates are
 * ignored.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class AVCaptureVideoPreviewLayer extends TextureView implements TextureView.SurfaceTextureListener {

    AVCaptureSession mSession;

    public AVCaptureVideoPreviewLayer(Context context, AVCaptureSession session) {
        super(context);
        setSurfaceTextureListener(this);
        mSession = session;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSession.setPreviewLayer(this);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells Android that the view must not release the SurfaceTexture itself.
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

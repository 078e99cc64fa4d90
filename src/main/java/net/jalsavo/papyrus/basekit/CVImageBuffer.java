package net.jalsavo.papyrus.basekit;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A camera frame copied out of its android.media.Image, so the Image can be closed at once. The
 * data is NV21: the full Y plane (width*height bytes), then one V,U byte pair for every 2x2
 * pixels, the layout ImageConv.Yuv420ToRgb8888 reads. The format is the Image's, normally
 * ImageFormat.YUV_420_888.
 */
public class CVImageBuffer {

    public interface OnFreeDataListener {
        void onFreeData(CVImageBuffer imageBuffer);
    }

    private byte[] mData;
    private int mWidth;
    private int mHeight;
    private int mFormat;
    private OnFreeDataListener mOnFreeDataListener;

    public CVImageBuffer() {
    }

    /**
     * Copies the three planes of a YUV 4:2:0 image, whatever their row and pixel strides.
     */
    public void copyImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] data = new byte[width * height + chromaWidth * chromaHeight * 2];

        Image.Plane yPlane = planes[0];
        copyPlane(yPlane.getBuffer(), yPlane.getRowStride(), yPlane.getPixelStride(), width, height, data, 0, 1);

        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        int offset = width * height;
        copyPlane(vPlane.getBuffer(), vPlane.getRowStride(), vPlane.getPixelStride(), chromaWidth, chromaHeight, data, offset, 2);
        copyPlane(uPlane.getBuffer(), uPlane.getRowStride(), uPlane.getPixelStride(), chromaWidth, chromaHeight, data, offset + 1, 2);

        mData = data;
        mWidth = width;
        mHeight = height;
        mFormat = image.getFormat();
    }

    private static void copyPlane(ByteBuffer buffer, int rowStride, int pixelStride, int width, int height,
                                  byte[] target, int offset, int targetStride) {
        int position = offset;
        for (int row = 0; row < height; row++) {
            int rowStart = row * rowStride;
            for (int column = 0; column < width; column++) {
                target[position] = buffer.get(rowStart + column * pixelStride);
                position += targetStride;
            }
        }
    }

    public byte[] getData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFormat() {
        return mFormat;
    }

    public void setOnFreeDataListener(OnFreeDataListener listener) {
        mOnFreeDataListener = listener;
    }

    /**
     * Drops the frame data and tells the listener, which may then hand out the next frame.
     */
    public void freeData() {
        mData = null;
        if (mOnFreeDataListener != null) {
            mOnFreeDataListener.onFreeData(this);
        }
    }
}

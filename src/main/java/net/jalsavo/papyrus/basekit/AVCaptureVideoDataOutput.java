/*
 * Hands captured image buffers to a registered delegate by wrapping each callback in a Runnable
 * and adding it to the operation queue supplied with that delegate. Acquired frames go to the
 * output callback. Dropped frames go to the drop callback, and their data is then freed inside the
 * same operation. setSampleBufferDelegate sets the delegate and queue together and must run before
 * either on-method, because the queue is used without a null check.
 */
package net.jalsavo.papyrus.basekit;

public class AVCaptureVideoDataOutput extends AVCaptureOutput {

    public interface AVCaptureVideoDataOutputSampleBufferDelegate {
        void captureOutputDidOutputSampleBufferFromConnection(AVCaptureOutput output, CVImageBuffer buffer);
        void captureOutputDidDropSampleBufferFromConnection(AVCaptureOutput output, CVImageBuffer buffer);
    }

    private AVCaptureVideoDataOutputSampleBufferDelegate mSampleBufferDelegate;
    private NSOperationQueue mOperationQueue;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int mPixelFormat;

    public AVCaptureVideoDataOutput() {
    }

    public void setSampleBufferDelegate(AVCaptureVideoDataOutputSampleBufferDelegate delegate, NSOperationQueue queue) {
        mSampleBufferDelegate = delegate;
        mOperationQueue = queue;
    }

    public AVCaptureVideoDataOutputSampleBufferDelegate getSampleBufferDelegate() {
        return mSampleBufferDelegate;
    }

    public void setPixelFormat(int pixelFormat) {
        mPixelFormat = pixelFormat;
    }

    public int getPixelFormat() {
        return mPixelFormat;
    }

    public void onAcquireLatestImage(final CVImageBuffer buffer) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the operation runs, not when it is queued, so a
                // delegate replaced or cleared in between decides the outcome.
                if (mSampleBufferDelegate != null) {
                    mSampleBufferDelegate.captureOutputDidOutputSampleBufferFromConnection(AVCaptureVideoDataOutput.this, buffer);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void onDropLatestImage(final CVImageBuffer buffer) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                if (mSampleBufferDelegate != null) {
                    mSampleBufferDelegate.captureOutputDidDropSampleBufferFromConnection(AVCaptureVideoDataOutput.this, buffer);
                }
                // Freed after the delegate returns, and also when no delegate is set, so the
                // buffer's data is not available once the callback ends.
                buffer.freeData();
            }
        };
        mOperationQueue.addOperation(operation);
    }
}

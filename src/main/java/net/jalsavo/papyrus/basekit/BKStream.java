/*
 * open, close and run-loop scheduling apply to both streams, input first, while read and write go
 * to the matching side. The constructor makes this object the delegate of both streams, so an
 * event from either is recorded and passed on to this object's own delegate.
 */
package net.jalsavo.papyrus.basekit;

/**
 * BKStream은 InputStream과 OutputStream을 매치해서 한개의 스트림(Socket 스트림)으로 만들어주는 역할을 한다.
 * 실제 소켓의 read/write는 신경쓰지 않고 InputStream과 OutputStream만 신경쓰면 된다.
 */

public class BKStream implements NSStream.Delegate {
    private NSInputStream mInputStream;
    private NSOutputStream mOutputStream;
    private Delegate mDelegate;
    /**
     * Overwritten on every event from either stream, so it holds the error code of whichever
     * stream raised the latest event.
     */
    private int mStreamError;

    public interface Delegate {
        void streamHandleEvent(BKStream stream, NSStream.Event event);
    }

    public BKStream(NSInputStream inputStream, NSOutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mInputStream.setDelegate(this);
        mOutputStream.setDelegate(this);
    }

    public NSInputStream getInputStream() {
        return mInputStream;
    }

    public NSOutputStream getOutputStream() {
        return mOutputStream;
    }

    public int getStreamError() {
        return mStreamError;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void open() {
        mInputStream.open();
        mOutputStream.open();
    }

    public void close() {
        mInputStream.close();
        mOutputStream.close();
    }

    public int read(byte[] buffer, int cb) {
        return mInputStream.read(buffer, cb);
    }

    public void write(byte[] buffer, int cb) {
        mOutputStream.write(buffer, cb);
    }

    public void scheduleInRunLoop(NSRunLoop runLoop) {
        mInputStream.scheduleInRunLoop(runLoop);
        mOutputStream.scheduleInRunLoop(runLoop);
    }

    // NSStream.Delegate

    @Override
    public void streamHandleEvent(NSStream stream, NSStream.Event event) {
        mStreamError = stream.getStreamError();
        // There is no null check, so a delegate must be set before either stream can deliver an
        // event; the event is forwarded with this object as its source, not the individual stream.
        mDelegate.streamHandleEvent(this, event);
    }
}

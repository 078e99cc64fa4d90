/*
 * Declares a stream contract: a caller sets a delegate, schedules the stream on NSRunLoop
 * instances, then opens and closes it, and receives Event codes through streamHandleEvent.
 */
package net.jalsavo.papyrus.basekit;

/*!
 @protocol NSStream
 */
public interface NSStream {
    enum Event {
        OpenCompleted, HasBytesAvailable, HasSpaceAvailable, ErrorOccurred, EndEncountered
    }

    interface Delegate {
        void streamHandleEvent(NSStream aStream, Event eventCode);
    }

    void setDelegate(Delegate aDelegate);
    Delegate getDelegate();
    int getStreamError();
    void scheduleInRunLoop(NSRunLoop aRunLoop);
    void removeFromRunLoop(NSRunLoop aRunLoop);
    void open();
    void close();
}

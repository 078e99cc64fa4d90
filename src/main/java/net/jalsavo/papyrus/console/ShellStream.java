/*
 * Turns a byte stream into text lines. Reads arrive in chunks of up to 1024 bytes and are decoded
 * as UTF-8. A multibyte character split across chunks is held back until it is complete. Each
 * finished line is trimmed and handed to the delegate. End of stream or an error closes the stream
 * and tells the delegate.
 */
package net.jalsavo.papyrus.console;

import net.jalsavo.papyrus.basekit.BKStream;
import net.jalsavo.papyrus.basekit.NSData;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSStream;
import net.jalsavo.papyrus.basekit.NSString;

import java.util.Arrays;

public class ShellStream implements BKStream.Delegate {

    public interface Delegate {
        void shellStreamDidReceiveLine(ShellStream stream, String line);
        void shellStreamDidCloseWithError(ShellStream stream, int errorCode);
    }

	private Delegate mDelegate;
	protected BKStream mStream;
	protected StringBuilder mLines;
	/**
	 * Bytes of a UTF-8 character cut off at the end of the last chunk, waiting for the rest of
	 * that character.
	 */
	private byte[] mPendingBytes = new byte[0];


	public ShellStream(BKStream inputStream) {
		mStream = inputStream;
		mStream.setDelegate(this);
        mLines = new StringBuilder();
		mStream.open();
    }


    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void attachRunLoop(NSRunLoop runLoop) {
        mStream.scheduleInRunLoop(runLoop);
    }


	public void sendMessage(String message) {
	    byte[] buf = NSString.UTF8String(message);
		if (buf != null) {
			mStream.write(buf, buf.length);
		}
	}

	public void close() {
		mStream.close();
    }


	/**
	 * Adds the held-back bytes in front of the new data and keeps back any new incomplete tail.
	 * For example, if the pending bytes are E2 and the new data is 82 AC 0A, then all becomes E2
	 * 82 AC 0A, keep is 0, and the whole array decodes.
	 */
	protected void processData(byte[] data) {
        byte[] all = new byte[mPendingBytes.length + data.length];
        System.arraycopy(mPendingBytes, 0, all, 0, mPendingBytes.length);
        System.arraycopy(data, 0, all, mPendingBytes.length, data.length);
        int keep = incompleteTailLength(all);
        mPendingBytes = Arrays.copyOfRange(all, all.length - keep, all.length);
        String str = NSString.getStringWithData(Arrays.copyOf(all, all.length - keep));
        if (str != null) {
            mLines.append(str);
        }
		// Sends each complete line in turn. Text after the last newline stays in mLines until more
		// data arrives.
		do {
		    // The pattern matches from the start of the buffer up to and including the first
		    // newline.
		    String line = NSString.searchStringWithPattern(mLines.toString(), "^[^\\n]*\\n", 0);
		    if (line == null) break;
            mDelegate.shellStreamDidReceiveLine(this, NSString.getStringByTrimmingWhitespaces(line));
            // The untrimmed match length is removed, so the newline is consumed as well.
            mLines.delete(0, line.length());
        } while (true);
	}

	/**
	 * Returns how many bytes at the end form an unfinished UTF-8 character. For example, with the
	 * tail E2 82: i=1 finds 82, a continuation byte; i=2 finds E2, which needs 3 bytes, and 3 > 2,
	 * so 2 is returned. With E2 82 AC it returns 0.
	 */
	private static int incompleteTailLength(byte[] b) {
		for (int i = 1; i <= 3 && i <= b.length; i++) {
			int c = b[b.length - i] & 0xFF;
			if ((c & 0xC0) == 0x80) continue;
			int need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
			// A lead byte whose full length fits in the bytes seen, or a plain ASCII byte, means
			// nothing is held back.
			return need > i ? i : 0;
		}
		return 0;
	}

	// BKStream.Delegate

	// override
	public void streamHandleEvent(BKStream stream, NSStream.Event eventCode) {
		if (eventCode == NSStream.Event.HasBytesAvailable) {
			byte[] buf = new byte[1024];
			int len = stream.read(buf, buf.length);
			// A negative read count is treated like an error: the stream is closed and the
			// stream's error code is reported.
			if (len < 0) {
				stream.close();
				mDelegate.shellStreamDidCloseWithError(this, stream.getStreamError());
			}
			else if (len > 0) {
				byte[] data = NSData.getDataWithBytesNoCopy(buf, len);
				if (data != null) processData(data);
			}
		}
		else if (eventCode == NSStream.Event.ErrorOccurred) {
			stream.close();
			mDelegate.shellStreamDidCloseWithError(this, stream.getStreamError());
		}
		else if (eventCode == NSStream.Event.EndEncountered) {
			stream.close();
        	// A normal end of stream is reported with error code 0.
        	mDelegate.shellStreamDidCloseWithError(this, 0);
		}
	}
}

package net.jalsavo.papyrus.basekit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * A TCP socket. createSocket makes a listening socket: setAddress binds it, and once it is
 * scheduled in a run loop every accepted connection is handed, as a connected CFSocket, to the
 * callback on that run loop. A connected socket gives an input and an output stream.
 */
public class CFSocket {

    public enum SockType {
        STREAM
    }

    public enum CallbackType {
        ACCEPT
    }

    /**
     * A host and port; a null host means every local address.
     */
    public static class SockAddr {
        public InetAddress host;
        public int port;

        public SockAddr() {
        }

        SockAddr(InetAddress host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private final ServerSocket mServerSocket;
    private final Socket mSocket;
    private final RunBlock mCallback;
    private Thread mAcceptThread;
    private boolean mValid = true;

    private CFSocket(ServerSocket serverSocket, RunBlock callback) {
        mServerSocket = serverSocket;
        mSocket = null;
        mCallback = callback;
    }

    private CFSocket(Socket socket) {
        mServerSocket = null;
        mSocket = socket;
        mCallback = null;
    }

    /**
     * A listening socket, not yet bound. Returns null if the system gives no socket.
     */
    public static CFSocket createSocket(SockType type, CallbackType callbackType, RunBlock callback) {
        try {
            return new CFSocket(new ServerSocket(), callback);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * The wildcard address, which binds to every local interface.
     */
    public static InetAddress getAddressAny() {
        return new InetSocketAddress(0).getAddress();
    }

    public void setReuseAddress(boolean reuseAddress) {
        try {
            if (mServerSocket != null) {
                mServerSocket.setReuseAddress(reuseAddress);
            } else {
                mSocket.setReuseAddress(reuseAddress);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Binds the listening socket; port 0 lets the system choose. False when binding fails, for
     * example because the port is taken.
     */
    public boolean setAddress(SockAddr address) {
        try {
            mServerSocket.bind(new InetSocketAddress(address.host, address.port));
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The local address; for a listening socket the port it is bound to.
     */
    public SockAddr getAddress() {
        if (mServerSocket != null) {
            return new SockAddr(mServerSocket.getInetAddress(), mServerSocket.getLocalPort());
        }
        return new SockAddr(mSocket.getLocalAddress(), mSocket.getLocalPort());
    }

    /**
     * The other end of a connected socket; null for a listening one.
     */
    public SockAddr getPeerAddress() {
        return (mSocket != null) ? new SockAddr(mSocket.getInetAddress(), mSocket.getPort()) : null;
    }

    /**
     * Starts accepting connections; each one reaches the callback on the run loop. Scheduling a
     * second time does nothing.
     */
    public synchronized void scheduleInRunLoop(final NSRunLoop runLoop) {
        if (mServerSocket == null || mAcceptThread != null || !mValid) {
            return;
        }
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isValid()) {
                    try {
                        final CFSocket connection = new CFSocket(mServerSocket.accept());
                        runLoop.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.run(connection);
                            }
                        });
                    } catch (IOException closed) {
                        break;
                    }
                }
            }
        }, "CFSocket-accept");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public synchronized boolean isValid() {
        return mValid;
    }

    /**
     * Closes the socket; a listening socket stops accepting.
     */
    public void invalidate() {
        synchronized (this) {
            mValid = false;
        }
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            } else {
                mSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The data coming in on a connected socket.
     */
    public NSInputStream getInputStream() {
        return new ReadStream() {
            @Override
            protected InputStream openStream() {
                try {
                    return mSocket.getInputStream();
                } catch (IOException exception) {
                    return null;
                }
            }
        };
    }

    /**
     * Writes to a connected socket.
     */
    public NSOutputStream getOutputStream() {
        return new SocketOutputStream(mSocket);
    }

    /**
     * Writes go straight to the socket on the caller's thread. Open reports OpenCompleted and
     * HasSpaceAvailable, and a failed write ErrorOccurred, to the scheduled run loops, or to the
     * run loop of the thread that opened the stream.
     */
    private static class SocketOutputStream implements NSOutputStream {
        private final Socket mSocket;
        private final ArrayList<NSRunLoop> mRunLoops = new ArrayList<NSRunLoop>();
        private OutputStream mOutputStream;
        private NSStream.Delegate mDelegate;
        private int mStreamError;

        SocketOutputStream(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void setDelegate(NSStream.Delegate delegate) {
            mDelegate = delegate;
        }

        @Override
        public NSStream.Delegate getDelegate() {
            return mDelegate;
        }

        @Override
        public synchronized int getStreamError() {
            return mStreamError;
        }

        @Override
        public synchronized void scheduleInRunLoop(NSRunLoop runLoop) {
            if (!mRunLoops.contains(runLoop)) {
                mRunLoops.add(runLoop);
            }
        }

        @Override
        public synchronized void removeFromRunLoop(NSRunLoop runLoop) {
            mRunLoops.remove(runLoop);
        }

        @Override
        public void open() {
            synchronized (this) {
                if (mRunLoops.isEmpty()) {
                    mRunLoops.add(NSRunLoop.getCurrentRunLoop());
                }
                try {
                    mOutputStream = mSocket.getOutputStream();
                } catch (IOException exception) {
                    mStreamError = -1;
                }
            }
            if (mOutputStream == null) {
                post(NSStream.Event.ErrorOccurred);
            } else {
                post(NSStream.Event.OpenCompleted);
                post(NSStream.Event.HasSpaceAvailable);
            }
        }

        @Override
        public int write(byte[] buffer, int length) {
            try {
                mOutputStream.write(buffer, 0, length);
                mOutputStream.flush();
                return length;
            } catch (Exception exception) {
                synchronized (this) {
                    mStreamError = -1;
                }
                post(NSStream.Event.ErrorOccurred);
                return -1;
            }
        }

        /**
         * Closes the connection. BKStream closes its input stream first, so both sides are done.
         */
        @Override
        public void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        private void post(final NSStream.Event event) {
            ArrayList<NSRunLoop> runLoops;
            synchronized (this) {
                runLoops = new ArrayList<NSRunLoop>(mRunLoops);
            }
            for (NSRunLoop runLoop : runLoops) {
                runLoop.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDelegate != null) {
                            mDelegate.streamHandleEvent(SocketOutputStream.this, event);
                        }
                    }
                });
            }
        }
    }
}

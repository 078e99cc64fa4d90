/*
 * Accepts TCP connections and hands each to a delegate as a BKStream. start creates an accepting
 * stream socket for the configured port. Each accepted socket goes through onAccept and
 * didAcceptFromAddress, which wrap its input and output streams in a new BKStream. With port 0 the
 * actual port is read back into mPort after binding. attachRunLoop needs a successful start first;
 * stop invalidates the socket and clears it.
 */
package net.jalsavo.papyrus.basekit;

public class BKTcpServer implements BKTcpServerExport {
    /**
     * 0 lets the socket choose; after a successful start it holds the bound port.
     */
    private int mPort;
    protected CFSocket mSocket;
    private Delegate mDelegate;

    public interface Delegate {
        void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream stream);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getPort() {
        return mPort;
    }

    public boolean start() {
        CFSocket socket = CFSocket.createSocket(CFSocket.SockType.STREAM, CFSocket.CallbackType.ACCEPT, new RunBlock() {
            @Override
            public void run(Object object1) {
                CFSocket socket = (CFSocket) object1;
                BKTcpServer.onAccept(BKTcpServer.this, socket);
            }
        });

        setReuseAddress(socket);

        // On failure the new socket is invalidated, and mSocket and mPort keep their previous
        // values.
        if (socket.setAddress(getAddressWithPort(mPort)) == false) {
            socket.invalidate();
            return false;
        }

        // Example: with port 0 the socket might get 50123, which is read back so getPort reports
        // it.
        if (mPort == 0) {
            mPort = getPortForSocket(socket);
        }

        mSocket = socket;
        return true;
    }

    public void stop() {
        if (mSocket != null) {
            mSocket.invalidate();
        }

        mSocket = null;
    }

    public void attachRunLoop(NSRunLoop runLoop) {
        // mSocket is null before start and after stop, so this must follow a successful start.
        mSocket.scheduleInRunLoop(runLoop);
    }

    private void setReuseAddress(CFSocket socket) {
        socket.setReuseAddress(true);
    }

    private int getPortForSocket(CFSocket socket) {
        CFSocket.SockAddr address = socket.getAddress();
        return address.port;
    }

    private CFSocket.SockAddr getAddressWithPort(int port) {
        CFSocket.SockAddr address = new CFSocket.SockAddr();
        address.host = CFSocket.getAddressAny();
        address.port = port;
        return address;
    }

    private void didAcceptFromAddress(CFSocket.SockAddr address, NSInputStream inputStream, NSOutputStream outputStream) {
        BKStream stream = new BKStream(inputStream, outputStream);
        // Without a delegate the new stream is not passed on.
        if (mDelegate != null) {
            mDelegate.tcpServerDidAcceptConnectionWithStream(this, stream);
        }
    }

    private static void onAccept(BKTcpServer server, CFSocket socket) {
        server.didAcceptFromAddress(socket.getPeerAddress(), socket.getInputStream(), socket.getOutputStream());
    }

    // BKTcpServerExport

    public void scriptDidAcceptConnectionWithStream(BKScriptContext scriptContext, BKStream stream) {
    }

    // Bridge

    public interface Export {
    }

    public static class Bridge extends JSObject implements Export, Delegate {
        private BKTcpServer mTcpServer;

        public Bridge(BKScriptContext context, BKTcpServer tcpServer) {
            super(context, BKTcpServer.Export.class);
            mTcpServer = tcpServer;
            // Constructing a Bridge makes it the server's delegate, replacing any earlier one.
            mTcpServer.setDelegate(this);
        }

        // Delegate

        @Override
        public void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream stream) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            mTcpServer.scriptDidAcceptConnectionWithStream(scriptContext, stream);
        }
    }
}

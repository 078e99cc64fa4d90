/*
 * Wraps a native HTTP server through a handle that is created in the constructor. startup and
 * shutdown are passed to native code with that handle, and the handle is disposed when the object
 * is finalized.
 */
package net.jalsavo.papyrus.errs;

public class HttpServer {

	private final long mNativeHttpServer;

	private native long nativeCreateHttpServer();

	private native void nativeDisposeHttpServer(long nativeHttpServer);

	/**
	 * Returns the native status code as is; startup passes it back unchanged.
	 */
	private native int nativeStartup(long nativeHttpServer, String host, byte[] appData);

	private native void nativeShutdown(long nativeHttpServer);


	public HttpServer() {
		mNativeHttpServer = nativeCreateHttpServer();
	}

	/**
	 * Disposal depends on garbage collection running finalize, so the native object can outlive
	 * shutdown.
	 */
	@Override
	protected void finalize() throws Throwable {
		nativeDisposeHttpServer(mNativeHttpServer);
    }


	public void shutdown() {
		nativeShutdown(mNativeHttpServer);
	}

	public int startup(String host, byte[] appData) {
		return nativeStartup(mNativeHttpServer, host, appData);
	}
}

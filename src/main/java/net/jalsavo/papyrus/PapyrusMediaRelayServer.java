/*
 * Wraps a local HTTP daemon that serves media files from a base path using the given cipher key.
 * start must succeed before getURLWithFilename is used, since it builds loopback URLs from the
 * port the daemon reports.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.errs.HttpServer;

public class PapyrusMediaRelayServer
{
    private HttpServer mDaemon;

    protected String mBasePath;
    protected byte[] mCipherKey;
    protected int mPort;

    public PapyrusMediaRelayServer(String basePath, byte[] cipherKey)
    {
        mBasePath = basePath;
        mCipherKey = cipherKey;

        mDaemon = new HttpServer();
    }

    public boolean start()
    {
        // The daemon's startup result is taken as the port, and any value of zero or below counts
        // as failure.
        mPort = mDaemon.startup(mBasePath, mCipherKey);
        return mPort > 0;
    }

    public void stop()
    {
        mDaemon.shutdown();
        // The port is reset, so URLs built after stop carry port 0.
        mPort = 0;
    }

    public Uri getURLWithFilename(String filename)
    {
        return NSURL.getURLWithString(String.format("http://127.0.0.1:%d/%s", mPort, NSString.URLEncodedString(filename)));
    }
}

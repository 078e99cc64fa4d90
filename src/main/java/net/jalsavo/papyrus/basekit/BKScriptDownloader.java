/*
 * Downloads a URL's bytes and saves them to a path, as work queued on a script context.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

public class BKScriptDownloader {

    protected BKScriptContext mContext;

    public BKScriptDownloader(BKScriptContext context) {
        mContext = context;
    }

    public void downloadFileAtURL(final Uri url, final String path, final RunBlock handler) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                byte[] data = NSData.getDataWithContentsOfURL(url);
                if (data != null) {
                    NSData.writeToFile(data, path, true);
                }
                // The handler runs every time the operation runs, and receives null when the
                // download failed and nothing was written.
                handler.run(data);
            }
        };
        // Because this goes through the context's addOperation, the download is skipped entirely
        // once that context is deactivated.
        mContext.addOperation(block);
    }

}

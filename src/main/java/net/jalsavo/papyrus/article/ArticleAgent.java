/*
 * Runs article network requests (downloads, likes, status queries and recommendation lists) and
 * reports each outcome to a delegate. Each public call builds a request with the current settings
 * and queues an operation that opens an NSURLConnection on that operation's run loop. The
 * connection, and for a remote transfer a follow-up stream, are keys in the shared mRequests map,
 * and the connection and stream handlers use that map to find their request. Downloads are written
 * to a ".tmp" file beside the target and moved into place on success. Each path that ends a
 * request drops its map entry and stops the request's run loop.
 */
package net.jalsavo.papyrus.article;

import android.net.Uri;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.FileHandle;
import net.jalsavo.papyrus.basekit.HttpStream;
import net.jalsavo.papyrus.basekit.NSInputStream;
import net.jalsavo.papyrus.basekit.NSOperationQueue;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSStream;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.NSURLConnection;
import net.jalsavo.papyrus.basekit.NSURLResponse;

public class ArticleAgent implements NSURLConnection.Delegate, NSStream.Delegate {

    /**
     * Result callbacks come from the connection and stream handlers below. The int error is the
     * HTTP status for a non-200 reply, 501 when a data reply is not a JSON object or array,
     * BaseKit.NetworkError for file transfer failures, and otherwise the connection's own code.
     */
    public interface Delegate {
        AppSettings getSettingsForArticleAgent(ArticleAgent agent);

        void articleAgentWillStartDownloadArticle(ArticleAgent agent, String article, long fileSize);
        void articleAgentDidReceivePortionOfArticle(ArticleAgent agent, String article, long currentSize);
        void articleAgentDidFinishDownloadArticle(ArticleAgent agent, String article);
        void articleAgentDidFailToDownloadArticleWithError(ArticleAgent agent, String article, int error);

        void articleAgentDidReceiveStatusForArticle(ArticleAgent agent, HashMap<String,Object> dataDict, String article);
        void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent agent, String article, int error);

        void articleAgentDidReceiveRecommendListForArticle(ArticleAgent agent, ArrayList<Object> dataArray, String article);
        void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent agent, String article, int error);

        void articleAgentDidLikeArticle(ArticleAgent agent, String article);
        void articleAgentDidFailToLikeArticleWithError(ArticleAgent agent, String article, int error);
    }

    private String mIdentifier;
    protected AppSettings mAppSettings;

    /**
     * Maps each live NSURLConnection or NSStream to the request it serves, and a remote download
     * moves from its connection key to its stream key. Access is synchronized on the map itself
     * because queue operations and public calls such as cancelDownloadingArticle both touch it.
     */
    protected HashMap<Object,ArticleRequest> mRequests;
    protected NSOperationQueue mOperationQueue;

    private Delegate mDelegate;

    public ArticleAgent(String identifier) {
        mIdentifier = identifier;
        // Used when no delegate supplies settings; release() hands them back.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier,null);
        mRequests = new HashMap<>();
        mOperationQueue = new NSOperationQueue();
        // At most four requests run at once. A request still waiting in the queue has no entry in
        // mRequests yet.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Starts or resumes a download into localPath through localPath + ".tmp" (for "docs/a.pdf",
     * the temp file is "docs/a.pdf.tmp"). The directory and an empty file are created only when
     * the temp file is missing, so bytes left by an earlier attempt stay in place and are counted
     * when the response arrives.
     */
    public void downloadArticle(String article, String localPath) {
        ArticleDownloadRequest request = new ArticleDownloadRequest(article);
        String localTempPath = localPath + ".tmp";

        if ( ! BKFileManager.fileExistsAtPath(localTempPath)) {
            String localDir = NSString.getStringByDeletingLastPathComponent(localTempPath);
            BKFileManager.createDirectoryAtPath(localDir,true);
            BKFileManager.createFileAtPath(localTempPath,null);
        }

        request.setPath(localPath);
        request.setTempPath(localTempPath);
        request.setValueForKey("offset",String.valueOf(request.getReceivedSize()));
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * True only while a download is registered under a connection or a stream. A download still
     * queued, or one already finished, failed or cancelled, gives false.
     */
    public boolean isArticleDownloading(String article) {
        return getArticleRequestForArticle(article) != null;
    }

    /**
     * Tears down whichever transport the download currently uses, closes its file, deletes the
     * temp file and stops its run loop, so the partial data is discarded. This method sends no
     * delegate callback and does nothing if the article has no registered download.
     */
    public void cancelDownloadingArticle(String article) {
        ArticleDownloadRequest request = getArticleRequestForArticle(article);
        if (request != null) {
            NSURLConnection conn = getConnectionForRequest(request);
            if (conn != null) {
                conn.unscheduleFromRunLoop(request.getRunLoop());
                conn.cancel();
                removeRequestForConnection(conn);
            }
            NSStream stream = getStreamForRequest(request);
            if (stream != null) {
                stream.removeFromRunLoop(request.getRunLoop());
                stream.close();
                removeRequestForStream(stream);
            }
            if (request.getFileHandle() != null) {
                FileHandle.closeFile(request.getFileHandle());
            }
            BKFileManager.removeItemAtPath(request.getTempPath());
            stopRunLoopForRequest(request);
        }
    }

    public void likeArticle(String article) {
        ArticleLikeRequest request = new ArticleLikeRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryStatusForArticle(String article) {
        ArticleStatusRequest request = new ArticleStatusRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    public void queryRecommendListForArticle(String article) {
        RecommendListRequest request = new RecommendListRequest(article);
        request.setSettings(getSettings());
        sendRequest(request);
    }

    /**
     * Linear search for a download of this article. If two downloads of the same article are
     * registered, HashMap iteration order decides which one is returned.
     */
    private ArticleDownloadRequest getArticleRequestForArticle(String article) {
        synchronized (mRequests) {
            for (ArticleRequest request : mRequests.values()) {
                if (request instanceof ArticleDownloadRequest) {
                    ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
                    if (downloadRequest.getArticle().equals(article))
                        return downloadRequest;
                }
            }
            return null;
        }
    }

    /**
     * The operation creates the connection, records the worker's current run loop on the request,
     * registers the connection, then schedules and starts it on that loop and runs the loop. The
     * handlers end it through stopRunLoopForRequest.
     */
    private void sendRequest(final ArticleRequest request) {
        Runnable operation = new Runnable() {
            @Override public void run() {
                NSURLConnection conn = new NSURLConnection(request.getPostRequest(), ArticleAgent.this, false);
                // This must be set before start, because every handler that ends the request stops
                // the loop read from the request, and a remote transfer's stream is scheduled on
                // this same loop.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());
                // Registered before start so the first callback can find its request by
                // connection.
                setRequestForConnection(request,conn);
                conn.scheduleInRunLoop(request.getRunLoop());
                conn.start();
                NSRunLoop.run();
            }
        };
        mOperationQueue.addOperation(operation);
    }

    private void stopRunLoopForRequest(ArticleRequest request) {
        NSRunLoop runLoop = request.getRunLoop();
        runLoop.stop();
    }

    /**
     * Resolved when a request is built: the delegate's settings if a delegate is set, otherwise
     * this agent's own.
     */
    private AppSettings getSettings() {
        if (mDelegate != null)
            return mDelegate.getSettingsForArticleAgent(this);
        return mAppSettings;
    }

    private void setRequestForConnection(ArticleRequest request, NSURLConnection conn) {
        synchronized (mRequests) {
            mRequests.put(conn, request);
        }
    }

    private void removeRequestForConnection(NSURLConnection conn) {
        synchronized (mRequests) {
            mRequests.remove(conn);
        }
    }

    private ArticleRequest getRequestForConnection(NSURLConnection conn) {
        synchronized (mRequests) {
            return mRequests.get(conn);
        }
    }

    /**
     * Reverse lookup by identity over connection keys. It returns null once the connection entry
     * has been removed, as happens when a remote transfer switches to its stream.
     */
    private NSURLConnection getConnectionForRequest(ArticleRequest request) {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                if (key instanceof NSURLConnection) {
                    NSURLConnection conn = (NSURLConnection)key;
                    if (mRequests.get(conn) == request)
                        return conn;
                }
            }
            return null;
        }
    }

    private void setRequestForStream(ArticleRequest request, NSStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void removeRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    private ArticleRequest getRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    private NSStream getStreamForRequest(ArticleRequest request) {
        synchronized (mRequests) {
            for (Object key : mRequests.keySet()) {
                if (key instanceof NSStream) {
                    NSStream stream = (NSStream)key;
                    if (mRequests.get(stream) == request)
                        return stream;
                }
            }
            return null;
        }
    }

    /**
     * Success callbacks for like, status and recommendation requests. A download's completion goes
     * through didFinishDownloadForRequest instead.
     */
    private void didFinishToRequest(ArticleRequest request) {
        if (request instanceof ArticleLikeRequest) {
            ArticleLikeRequest likeRequest = (ArticleLikeRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidLikeArticle(this,likeRequest.getArticle());
        }
        else if (request instanceof ArticleStatusRequest) {
            ArticleStatusRequest statusRequest = (ArticleStatusRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidReceiveStatusForArticle(this,statusRequest.getDataDict(),statusRequest.getArticle());
        }
        else if (request instanceof RecommendListRequest) {
            RecommendListRequest recommendListRequest = (RecommendListRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidReceiveRecommendListForArticle(this,recommendListRequest.getDataArray(),recommendListRequest.getArticle());
        }
    }

    private void didFailToRequestWithError(ArticleRequest request, int error) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this,downloadRequest.getArticle(),error);
        }
        else if (request instanceof ArticleLikeRequest) {
            ArticleLikeRequest likeRequest = (ArticleLikeRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFailToLikeArticleWithError(this,likeRequest.getArticle(),error);
        }
        else if (request instanceof ArticleStatusRequest) {
            ArticleStatusRequest statusRequest = (ArticleStatusRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFailToReceiveStatusForArticleWithError(this,statusRequest.getArticle(),error);
        }
        else if (request instanceof RecommendListRequest) {
            RecommendListRequest recommendListRequest = (RecommendListRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFailToReceiveRecommendListForArticleWithError(this,recommendListRequest.getArticle(),error);
        }
    }

    /**
     * Fires once the size is known: for a direct transfer when the response arrives, for a remote
     * transfer on the stream's first available bytes.
     */
    private void willStartDownloadForRequest(ArticleFileRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentWillStartDownloadArticle(this,downloadRequest.getArticle(),downloadRequest.getFileSize());
        }
    }

    private void didReceiveDataForRequest(ArticleFileRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidReceivePortionOfArticle(this,downloadRequest.getArticle(),downloadRequest.getReceivedSize());
        }
    }

    private void didFinishDownloadForRequest(ArticleRequest request) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFinishDownloadArticle(this,downloadRequest.getArticle());
        }
    }

    private void didFailToDownloadForRequestWithError(ArticleRequest request, int error) {
        if (request instanceof ArticleDownloadRequest) {
            ArticleDownloadRequest downloadRequest = (ArticleDownloadRequest)request;
            if (mDelegate != null)
                mDelegate.articleAgentDidFailToDownloadArticleWithError(this,downloadRequest.getArticle(),error);
        }
    }

    // NSURLConnection.Delegate

    @Override public void connectionDidReceiveResponse(NSURLConnection conn, NSURLResponse response) {
        // Null when the connection was already removed, for example by cancelDownloadingArticle.
        ArticleRequest request = getRequestForConnection(conn);

        int statusCode = response.getStatusCode();

        if (BaseKit.isDebuggable()) {
            Log.d("ArticleAgent",String.format("statusCode: %d",statusCode));
            Log.d("ArticleAgent",String.format("pathForURL: %s",request.getPathForURL()));
        }

        // Any status other than 200 fails the request with that status as the error, so a 404
        // reaches the delegate as 404. No file handle is open yet, so only the map entry and the
        // run loop are cleaned up.
        if (statusCode != 200) {
            if (request != null) {
                didFailToRequestWithError(request, statusCode);
                removeRequestForConnection(conn);
                stopRunLoopForRequest(request);
            }
            return;
        }

        if (request instanceof ArticleFileRequest) {
            ArticleFileRequest fileRequest = (ArticleFileRequest)request;

            HashMap<String,String> header = response.getAllHeaderFields();
            // A value of "remote" means the body is a URL to fetch the file from. Any other value,
            // or no header, means the body is the file itself.
            fileRequest.setTransferType(header.get("Content-Transfer-Type"));

            // The received size starts from the temp file's current length, so progress includes
            // bytes kept from an earlier attempt.
            OutputStream fh = FileHandle.getFileHandleForUpdatingAtPath(fileRequest.getTempPath());
            fileRequest.setFileHandle(fh);
            fileRequest.setReceivedSize(BKFileManager.getFileSizeAtPath(fileRequest.getTempPath()));

            // In remote mode the total comes from Remote-Content-Length, and the start callback
            // waits for the stream. In direct mode the total is the kept bytes plus
            // Content-Length: 1000 bytes in the temp file and a Content-Length of 4000 give 5000.
            if (fileRequest.isRemoteTransfer()) {
                String remoteFileSize = header.get("Remote-Content-Length");
                fileRequest.setFileSize(NSString.longValue(remoteFileSize));
            }
            else {
                String len = header.get("Content-Length");
                fileRequest.setFileSize(fileRequest.getReceivedSize() + NSString.longValue(len));
                willStartDownloadForRequest(fileRequest);
            }

            String disposition = header.get("Content-Disposition");
            if (disposition != null) {
                // Takes the text after "filename=" in an attachment disposition, so "attachment;
                // filename=a.pdf" yields "a.pdf".
                String filename = NSString.searchStringWithPattern(disposition,"attachment;[ \\t]*filename=(.+)",1);
                if (filename != null) {
                    fileRequest.setFilename(filename);
                }
            }
        }
    }

    @Override public void connectionDidReceiveData(NSURLConnection conn, byte[] data, int length) {
        ArticleRequest request = getRequestForConnection(conn);

        if (request instanceof ArticleFileRequest) {
            ArticleFileRequest fileRequest = (ArticleFileRequest)request;

            // In remote mode the body bytes are collected as the URL to download from, and no
            // progress is reported.
            if (fileRequest.isRemoteTransfer()) {
                ArrayList<Byte> remoteURL = fileRequest.getRemoteURL();

                for (int i = 0; i < length; i++) {
                    remoteURL.add(data[i]);
                }
            }
            else {
                // Direct mode writes each chunk to the temp file at once and adds its length to
                // the running total before notifying.
                FileHandle.writeData(fileRequest.getFileHandle(), data, 0, length);
                fileRequest.setReceivedSize(fileRequest.getReceivedSize() + length);
                didReceiveDataForRequest(fileRequest);
            }
        }
        else if (request instanceof ArticleDataRequest) {
            ArticleDataRequest dataRequest = (ArticleDataRequest)request;
            if (length > 0) {
                dataRequest.appendData(data, length);
            }
        }
    }

    @Override public void connectionDidFinishLoading(NSURLConnection conn) {
        ArticleRequest request = getRequestForConnection(conn);

        if (request instanceof ArticleFileRequest) {
            ArticleFileRequest fileRequest = (ArticleFileRequest)request;

            // The collected body is decoded into the download URL. Its scheme picks an HTTP(S) or
            // FTP stream, which is given the received size as its offset; any other scheme yields
            // no stream.
            if (fileRequest.isRemoteTransfer()) {
                NSStream stream = null;

                String remoteURL = NSString.getStringWithByteArray(fileRequest.getRemoteURL());

                Uri url = NSURL.getURLWithString(remoteURL);
                if (NSURL.isEqualToScheme(url,"http") || NSURL.isEqualToScheme(url,"https")) {
                    stream = getHttpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }
                else if (NSURL.isEqualToScheme(url,"ftp")) {
                    stream = getFtpStreamToDownloadFileWithURL(url, fileRequest.getReceivedSize());
                }

                // Without a stream the download fails with BaseKit.NetworkError. The temp file is
                // kept, so a later downloadArticle can reuse its bytes.
                if (stream == null) {
                    FileHandle.closeFile(fileRequest.getFileHandle());
                    didFailToDownloadForRequestWithError(fileRequest,BaseKit.NetworkError);
                    removeRequestForConnection(conn);
                    stopRunLoopForRequest(fileRequest);
                    return;
                }

                // The stream is registered before the connection entry is dropped, so
                // isArticleDownloading and cancelDownloadingArticle can still find the request.
                // The run loop is not stopped here because it now serves the stream.
                stream.setDelegate(this);
                stream.scheduleInRunLoop(fileRequest.getRunLoop());
                stream.open();

                setRequestForStream(fileRequest, stream);
                removeRequestForConnection(conn);
            }
            else {
                // The handle is closed before the temp file is moved, so the final path only
                // appears after all bytes are written.
                FileHandle.closeFile(fileRequest.getFileHandle());
                BKFileManager.moveItemAtPath(fileRequest.getTempPath(), fileRequest.getPath());
                didFinishDownloadForRequest(fileRequest);
                removeRequestForConnection(conn);
                stopRunLoopForRequest(fileRequest);
            }
        }
        else if (request instanceof ArticleDataRequest) {
            ArticleDataRequest dataRequest = (ArticleDataRequest)request;

            // A body that does not parse into a JSON object or array fails with 501.
            if ( ! dataRequest.buildData()) {
                didFailToRequestWithError(dataRequest,501);
                removeRequestForConnection(conn);
                stopRunLoopForRequest(dataRequest);
            }
            else {
                didFinishToRequest(dataRequest);
                removeRequestForConnection(conn);
                stopRunLoopForRequest(dataRequest);
            }
        }
        else if (request != null) {
            didFinishToRequest(request);
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    @Override public void connectionDidFailWithError(NSURLConnection conn, int error) {
        ArticleRequest request = getRequestForConnection(conn);

        // File requests report BaseKit.NetworkError here instead of the connection's code, after
        // closing the temp file's handle.
        if (request instanceof ArticleFileRequest) {
            ArticleFileRequest fileRequest = (ArticleFileRequest)request;
            FileHandle.closeFile(fileRequest.getFileHandle());
            didFailToRequestWithError(fileRequest,BaseKit.NetworkError);
            removeRequestForConnection(conn);
            stopRunLoopForRequest(fileRequest);
        }
        else if (request != null) {
            didFailToRequestWithError(request,error);
            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    // NSStream.Delegate

    @Override public void streamHandleEvent(NSStream stream, NSStream.Event event) {
        // The request is found from the stream, and then the stream is looked up again from that
        // request.
        ArticleFileRequest request = (ArticleFileRequest)getRequestForStream(stream);
        NSInputStream inputStream = (NSInputStream)getStreamForRequest(request);

        if (event == NSStream.Event.HasBytesAvailable) {
            // On the first available bytes, an HTTP Content-Length is added to the kept bytes to
            // set the total (1000 kept plus 4000 gives 5000). Other streams keep the size taken
            // from Remote-Content-Length.
            if ( ! request.isDownloadStarted()) {
                if (stream instanceof HttpStream) {
                    String contentLength = ((HttpStream)stream).getHeaderField("Content-Length");
                    if (contentLength != null) {
                        request.setFileSize(request.getReceivedSize() + Integer.parseInt(contentLength));
                    }
                }
                willStartDownloadForRequest(request);
                request.setDownloadStarted(true);
            }

            // Reads at most 32768 bytes per event, so a larger body takes several
            // HasBytesAvailable events.
            int bufferLength = 32768;
            byte[] buffer = new byte[bufferLength];

            int status = inputStream.read(buffer,bufferLength);
            // A negative read is handled as a failure: the stream and file are closed, the temp
            // file is kept, and BaseKit.NetworkError is reported.
            if (status < 0) {
                inputStream.removeFromRunLoop(request.getRunLoop());
                inputStream.close();
                FileHandle.closeFile(request.getFileHandle());
                didFailToDownloadForRequestWithError(request,BaseKit.NetworkError);
                removeRequestForStream(inputStream);
                stopRunLoopForRequest(request);
                return;
            }

            // A zero-byte read writes nothing and sends no progress.
            if (status > 0) {
                FileHandle.writeData(request.getFileHandle(), buffer, 0, status);
                request.setReceivedSize(request.getReceivedSize() + status);
                didReceiveDataForRequest(request);
            }
        }
        else if (event == NSStream.Event.ErrorOccurred) {
            // Handled the same way as a negative read.
            inputStream.removeFromRunLoop(request.getRunLoop());
            inputStream.close();
            FileHandle.closeFile(request.getFileHandle());
            didFailToDownloadForRequestWithError(request,BaseKit.NetworkError);
            removeRequestForStream(inputStream);
            stopRunLoopForRequest(request);
        }
        else if (event == NSStream.Event.EndEncountered) {
            // The stream and file are closed before the temp file is moved onto the final path and
            // success is reported.
            inputStream.removeFromRunLoop(request.getRunLoop());
            inputStream.close();
            FileHandle.closeFile(request.getFileHandle());
            BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath());
            didFinishDownloadForRequest(request);
            removeRequestForStream(inputStream);
            stopRunLoopForRequest(request);
        }
    }

    private NSStream getHttpStreamToDownloadFileWithURL(Uri url, long offset) {
        return null;
    }

    private NSStream getFtpStreamToDownloadFileWithURL(Uri url, long offset) {
        return null;
    }

    /**
     * Hands back the settings obtained in the constructor.
     */
    public void release() {
        AppSettings.releaseMainSettings(mAppSettings);
    }
}

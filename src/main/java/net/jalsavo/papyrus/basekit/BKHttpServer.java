/*
 * Runs an embedded NanoHTTPD server and routes each request to script code. A serving thread turns
 * the session into an NSURLRequest and a parameter map, passes them with a completion RunBlock to
 * the delegate, and blocks until that block fills in the response. Bridge makes itself the
 * delegate and forwards requests to scriptDidReceiveRequest, which queues a call on the script
 * context to the handler stored by scriptStartWithPort. scriptStartWithPort returns a promise for
 * the IP address and port, and scriptStop releases the handler and stops the server.
 */
package net.jalsavo.papyrus.basekit;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BKHttpServer implements BKHttpServerExport {
    public interface Delegate {
        void httpServerDidReceiveRequest(BKHttpServer server, NSURLRequest request, HashMap<String, Object> params, RunBlock handler);
    }

    public static interface Export {
        Object start(int port, Object callback);
        void stop();
    }

    /**
     * Script-facing wrapper. Constructing it replaces any earlier delegate of the server, and
     * every call it receives is forwarded to the server with the context cast to BKScriptContext.
     */
    public static class Bridge extends JSObject implements Export, Delegate {
        @Override
        public Object start(int port, Object requestHandler) {
            return mHttpServer.scriptStartWithPort((BKScriptContext)getContext(), port, requestHandler);
        }

        @Override
        public void stop() {
            mHttpServer.scriptStop((BKScriptContext)getContext());
        }

        @Override
        public void httpServerDidReceiveRequest(BKHttpServer server, NSURLRequest request, HashMap<String, Object> params, RunBlock handler) {
            mHttpServer.scriptDidReceiveRequest((BKScriptContext)getContext(), request, params, handler);
        }


        private BKHttpServer mHttpServer;

        public Bridge(BKScriptContext context, BKHttpServer server) {
            super(context, Export.class);

            mHttpServer = server;
            mHttpServer.setDelegate(this);
        }
    }


    private class HttpServer extends NanoHTTPD {
        public HttpServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            NSURLRequest request = getRequestForSession(session);
            HashMap<String, Object> params = getParamsForSession(session);
            // The response is created up front and declared final so the handler block can mutate
            // it from another thread; serve returns this same object.
            final Response response = newFixedLengthResponse("");

            final NSCondition condition = new NSCondition();
            // A one-element array serves as a mutable flag that the anonymous block can capture;
            // it is read and written under condition's lock.
            final boolean[] done = {false};
            RunBlock handler = new RunBlock() {
                @Override
                public void run(Object results) {
                    HashMap<String, Object> info = (HashMap<String, Object>)results;
                    // Missing keys fall back to status 200, content type text/plain and an empty
                    // body, so a handler given an empty map produces an empty 200 text/plain
                    // reply.
                    int status = NSDictionary.getIntegerForKey(info, "status", 200);
                    String contentType = NSDictionary.getStringForKey(info, "content-type", "text/plain");
                    String body = NSDictionary.getStringForKey(info, "body", "");
                    ContentType type = new ContentType(contentType);

                    response.setStatus(Response.Status.lookup(status));
                    response.setMimeType(contentType);
                    response.setData(new ByteArrayInputStream(getDataWithBodyForContentType(body, type)));
                    // The response was made empty, before the body was known: its length is not
                    // the body's, so the body goes out in chunks.
                    response.setChunkedTransfer(true);

                    condition.lock();
                    done[0] = true;
                    condition.broadcast();
                    condition.unlock();
                }
            };
            if (mDelegate != null) {
                mDelegate.httpServerDidReceiveRequest(BKHttpServer.this, request, params, handler);
            } else {
                // With no delegate, nothing would ever run the handler, so the flag is set
                // directly and the empty default response is returned at once.
                done[0] = true;
            }

            condition.lock();
            // Looping on the flag covers two cases: the handler already ran during the delegate
            // call, so no wait happens, or a wakeup arrives before the flag is set.
            while (!done[0]) {
                condition.await();
            }
            condition.unlock();

            return response;
        }

        private NSURLRequest getRequestForSession(IHTTPSession session) {
            NSURLRequest request = new NSURLRequest();
            request.setURL(NSURL.getURLWithString(session.getUri()));
            request.setHTTPMethod(getMethodForSession(session));

            Map<String, String> headers = session.getHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    request.setValueForHTTPHeaderField(key, value);
                }
            }

            // The body is parsed before the query string is read. A query string takes precedence,
            // and the raw body stored under postData is used only when there is no query string.
            HashMap<String, String> files = parseBodyForSession(session);
            String postData = session.getQueryParameterString();
            if (postData == null && files.containsKey("postData")) {
                postData = files.get("postData");
            }
            if (postData != null) {
                request.setHTTPBody(postData.getBytes());
            }

            return request;
        }

        /**
         * serve calls this after getRequestForSession, so any parameters that body parsing added
         * to the session are included. Only the first value of each key is kept, so a=1&a=2 maps a
         * to 1.
         */
        private HashMap<String, Object> getParamsForSession(IHTTPSession session) {
            HashMap<String, Object> params = new HashMap<>();
            Map<String, List<String>> requestParams = session.getParameters();
            if (requestParams != null) {
                for (String key : requestParams.keySet()) {
                    List<String> value = requestParams.get(key);
                    params.put(key, value.get(0));
                }
            }
            return params;
        }

        private HashMap<String, String> parseBodyForSession(IHTTPSession session) {
            HashMap<String, String> files = new HashMap<>();
            try {
                // Parse failures are ignored, and the map is returned as filled so far, which may
                // be empty.
                session.parseBody(files);
            } catch (Exception e) {}

            return files;
        }

        private String getMethodForSession(IHTTPSession session) {
            String[] methods = {"GET", "PUT", "POST", "DELETE", "HEAD", "OPTIONS", "TRACE", "CONNECT", "PATCH", "PROPFIND", "PROPPATCH", "MKCOL", "MOVE", "COPY", "LOCK", "UNLOCK"};
            // Maps NanoHTTPD's Method enum by ordinal, so this array must list names in that
            // enum's declaration order; for example, ordinal 2 gives POST.
            return methods[session.getMethod().ordinal()];
        }

        private byte[] getDataWithBodyForContentType(String string, ContentType contentType) {
            try {
                // Encodes the body in the charset of the response's content type; any encoding
                // failure sends an empty body instead.
                byte[] data = string.getBytes(contentType.getEncoding());
                return data;

            } catch (Exception e) {
                return new byte[0];
            }
        }
    }


    protected HttpServer mServer;
    protected Object mRequestHandler;
    private Delegate mDelegate;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean startWithPort(int port) {
        try {
            // Any running server is stopped first, so a second start moves to the new port instead
            // of leaving two listeners open.
            if (mServer != null) {
                mServer.stop();
            }
            mServer = new HttpServer(port);
            mServer.start();
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both this method and getListeningPort need an earlier startWithPort call, since mServer is
     * null until then.
     */
    public void stop() {
        mServer.stop();
    }

    public int getListeningPort() {
        return mServer.getListeningPort();
    }

    @Override
    public Object scriptStartWithPort(final BKScriptContext context, final int port, Object requestHandler) {
        JSFunction function = new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                if (BKHttpServer.this.startWithPort(port)) {
                    String ipAddress = BKNetwork.getLocalIPAddress();
                    int listeningPort = BKHttpServer.this.getListeningPort();
                    // Resolves with a single argument, the array [ipAddress, listeningPort];
                    // rejection passes no arguments, and both functions are released after either
                    // outcome.
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{NSArray.getArrayWithObjects(new Serializable[]{ipAddress, listeningPort})}));

                } else {
                    context.callWithArguments(reject, null);
                }

                releaseValue(resolve);
                releaseValue(reject);
            }
        };

        // The handler is stored before the promise is created, so it is already in place if the
        // executor starts the server immediately and a request arrives.
        mRequestHandler = requestHandler;
        return context.createPromiseWithExecutor(function);
    }

    @Override
    public void scriptStop(BKScriptContext context) {
        if (mRequestHandler != null) {
            context.releaseValue(mRequestHandler);
            mRequestHandler = null;
        }
        stop();
    }

    @Override
    public void scriptDidReceiveRequest(final BKScriptContext context, final NSURLRequest request, final HashMap<String, Object> params, final RunBlock handler) {
        context.addOperation(new Runnable() {
            @Override
            public void run() {
                // Without a script handler, the request is answered at once with an empty map,
                // which serve turns into an empty 200 text/plain reply.
                if (mRequestHandler == null) {
                    handler.run(new HashMap<String, Object>());
                    return;
                }
                ArrayList<Object> args = new ArrayList<>();

                // The script calls this callback with its response map, and running handler with
                // that map is what releases the waiting serve thread.
                Object callback = new JSFunction(context, "function") {
                    public void function(Object results) {
                        handler.run(results);
                    }
                };
                args.add(new BKHttpRequest(context, request, params));
                args.add(callback);

                context.callWithArguments(mRequestHandler, args);
            }
        });
    }
}

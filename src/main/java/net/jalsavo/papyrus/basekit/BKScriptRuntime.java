/*
 * Hosts shared JavaScript runtimes, one per identifier, each owning a storage file, a document, a
 * keychain and speech input and output engines that every script context it creates reuses.
 * Callers get a runtime from the static registry, which takes a reference for them, create
 * contexts through createContextForBasePathWithHandler, and give the reference back with
 * releaseScriptRuntime; didRelease then drops the runtime from the registry.
 * configureScriptContext installs the globals scripts call (logging, timers, modules, file
 * inclusion, fetch, device and directory lookups, encoding, hashing, random bytes, speech), and
 * each routes into protected methods that a subclass can override. Timer and speech-recognition
 * callbacks reach the script as operations added to the context's queue, while fetch settles a
 * script promise from its completion handler.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.cryptokit.CKRandom;

/**
 * The runtime is the delegate of its own text-to-speech and speech-to-text engines, so recognition
 * results arrive here and are passed on to the handler that listen() stored.
 */
public class BKScriptRuntime extends BKSingleInstance implements
        BKTextToSpeech.Delegate,
        BKSpeechToText.Delegate {

    //---------------------------------------------------+
    //  Properties                                       |
    //+--------------------------------------------------

    static private DispatchOnce sScriptRuntimesOnce = new DispatchOnce();
    /**
     * Live runtimes keyed by identifier, with "__MAIN__" as the key when the identifier is null.
     * The map is also the lock for lookup, insertion, release and removal, so those steps never
     * interleave.
     */
    static private HashMap<String,BKScriptRuntime> sScriptRuntimes;

    /**
     * Directory for this runtime's files; the storage creates it if needed and keeps storage.xml
     * inside it.
     */
    private String mBasePath;
    /**
     * Null for the main runtime. When set, it also keys the registry, builds the keychain and is
     * added to every log line.
     */
    private String mIdentifier;
    private BKScriptStorage mStorage;
    private BKScriptDocument mDocument;
    private BKScriptKeychain mKeychain;
    private BKTextToSpeech mTextToSpeech;
    private BKSpeechToText mSpeechToText;
    /**
     * Holds the handler from the most recent listen() call in any context of this runtime, so a
     * later listen() replaces an earlier one. It is set to null when listen() is given an empty
     * language.
     */
    private RunBlock mListenHandler;

    /**
     * One virtual machine is shared by every context this runtime creates.
     */
    protected JSVirtualMachine mVirtualMachine;

    //---------------------------------------------------+
    //  Class Methods                                    |
    //+--------------------------------------------------

    static public BKScriptRuntime getScriptRuntimeForIdentifier(final String identifier, String targetPath) {
        // The once-guard builds the registry on first use, so it exists before the synchronized
        // block below locks on it.
        sScriptRuntimesOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                sScriptRuntimes = new HashMap<String, BKScriptRuntime>();
            }
        });

        synchronized (sScriptRuntimes) {
            // Must match the key rule in didRelease, or the released runtime would not be removed.
            String key = (identifier != null ? identifier : "__MAIN__");
            BKScriptRuntime scriptRuntime = sScriptRuntimes.get(key);
            if (scriptRuntime == null) {
                // Path examples: with both arguments null it is <library>/Runtime; with identifier
                // "abc" and no targetPath it is <library>/Runtime/abc; with a targetPath it is
                // <targetPath>/Runtime whatever the identifier.
                String basePath = NSString.getStringByAppendingPathComponent(
                        targetPath != null ? targetPath : BaseKit.getPathForLibraryDirectory(), "Runtime");
                if (identifier != null && targetPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }

                // Creation happens under the registry lock, so two threads asking for the same
                // identifier get the same instance.
                scriptRuntime = new BKScriptRuntime(basePath, targetPath, identifier);
                sScriptRuntimes.put(key, scriptRuntime);
            }

            // Every return takes a reference, including when the runtime is already in the
            // registry, so each call needs one matching releaseScriptRuntime.
            scriptRuntime.lockRef();
            return scriptRuntime;
        }
    }

    static public BKScriptRuntime getScriptRuntime() {
        // The main runtime uses the registry key "__MAIN__" and the <library>/Runtime directory.
        return getScriptRuntimeForIdentifier(null, null);
    }

    static public void releaseScriptRuntime(BKScriptRuntime scriptRuntime) {
        // The last release and the registry removal in didRelease happen under the registry lock,
        // so a concurrent get cannot receive a runtime that is being released.
        synchronized (sScriptRuntimes) {
            // Gives back exactly one reference taken by getScriptRuntimeForIdentifier.
            scriptRuntime.unlockRef();
        }
    }

    //---------------------------------------------------+
    //  Object-Oriented Methods                          |
    //+--------------------------------------------------

    public BKScriptRuntime(String basePath, String targetPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        mVirtualMachine = new JSVirtualMachine();
        // The storage constructor creates basePath when it is missing and reads any saved
        // storage.xml before returning.
        mStorage = new BKScriptStorage(basePath);
        mDocument = new BKScriptDocument();
        mKeychain = new BKScriptKeychain(identifier);
        mTextToSpeech = new BKTextToSpeech();
        // Registering as delegate lets speech events flow back through this runtime instead of
        // into a context.
        mTextToSpeech.setDelegate(this);
        mSpeechToText = new BKSpeechToText();
        mSpeechToText.setDelegate(this);
    }

    //---------------------------------------------------+
    //  Accessor Methods                                 |
    //+--------------------------------------------------

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public BKScriptStorage getStorage() {
        return mStorage;
    }

    public BKScriptDocument getDocument() {
        return mDocument;
    }

    public BKScriptKeychain getKeychain() {
        return mKeychain;
    }

    public BKTextToSpeech getTextToSpeech() {
        return mTextToSpeech;
    }

    //---------------------------------------------------+
    //  Public Methods                                   |
    //+--------------------------------------------------

    public void synchronize() {
        // Writes the storage file only if a value changed since the last load or save.
        mStorage.synchronize();
    }

    public void reset() {
        // Empties the stored values in memory and marks them changed; the file changes only at the
        // next synchronize().
        mStorage.clear();
    }

    public void createContextForBasePathWithHandler(final String basePath, final RunBlock handler) {
        // Each context gets its own queue. The context keeps it, and later timer and listen
        // callbacks are added to it.
        final NSOperationQueue queue = new NSOperationQueue();
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                // The context is created and configured inside the queued operation, not on the
                // calling thread.
                BKScriptContext scriptContext = new BKScriptContext(mVirtualMachine, basePath, queue);
                configureScriptContext(scriptContext);
                // The handler receives the context only after every global has been installed.
                handler.run(scriptContext);
            }
        };
        // The mode is set before the first operation is added.
        queue.setSingleOperationMode(true);
        queue.addOperation(callback);
    }

    //---------------------------------------------------+
    //  Protected Methods                                |
    //+--------------------------------------------------

    protected void configureScriptContext(final BKScriptContext scriptContext) {
        // Script errors from this context are logged through scriptContextHandleException with the
        // context's file name and the runtime identifier.
        scriptContext.setExceptionHandler(new JSContext.ExceptionHandler() {
            @Override
            public void handle(Exception exception) {
                scriptContextHandleException(scriptContext, exception);
            }
        });

        // console.log()
        scriptContext.setObjectForKeyedSubscript("__internal_console_log", new JSFunction(scriptContext, "function") {
            // Native side of console.log. The wrapper defined below passes object.toString(), so a
            // null or undefined argument raises a script exception and goes to the exception
            // handler instead.
            public void function(String message) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                scriptContextWriteLogMessage(scriptContext, message);
            }
        });
        scriptContext.evaluateScript("var console = { log: function(object) { __internal_console_log(object.toString()); } }");

        // timeout()
        scriptContext.setObjectForKeyedSubscript("timeout", new JSFunction(scriptContext, "function") {
            // delay is in seconds: timeout(1.5, f) runs f after about 1500 ms.
            public void function(final Number delay, Object handler) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                scriptContextPerformHandlerAfterDelay(scriptContext, handler, delay.floatValue());
            }
        });

        // Promise
        scriptContext.evaluateScript("var __internal_create_promise = function(executor) {return new Promise(executor);}");

        // require()
        scriptContext.setObjectForKeyedSubscript("require", new JSFunction(scriptContext, "function") {
            public Object function(String name) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                Object module = scriptContextGetModuleForName(scriptContext, name);
                // Unknown module names return null to the script, and known ones are converted
                // with toValue before they are returned.
                return (module != null ? toValue(module) : null);
            }
        });

        // include()
        scriptContext.setObjectForKeyedSubscript("include", new JSFunction(scriptContext, "function") {
            public Object function(String path, boolean sourceURL) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();

                // With sourceURL false the path is relative to the context's base path, so
                // include("lib/a.js", false) with base /x reads /x/lib/a.js. With sourceURL true
                // the path is used as given and also becomes the script's source location.
                if (!sourceURL) {
                    String basePath = scriptContext.getBasePath();
                    path = NSString.getStringByAppendingPathComponent(basePath, path);
                }

                String script = NSString.getStringWithContentsOfFile(path);
                if (script != null) {
                    if (sourceURL) {
                        return scriptContext.evaluateScriptAtPath(script, path);
                    } else {
                        return scriptContext.evaluateScript(script);
                    }
                }

                // A file that cannot be read gives null, and nothing is evaluated.
                return null;
            }
        });

        // fetch()
        scriptContext.setObjectForKeyedSubscript("fetch", new JSFunction(scriptContext, "function") {
            public Object function(String urlString, Object optionsObject) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();

                // A string that does not parse as a URL returns null, not a promise.
                Uri url = NSURL.getURLWithString(urlString);
                if (url != null) {
                    // The options object is expected to arrive as a map; its method, body, headers
                    // and redirect keys are read further on.
                    HashMap<String, Object> options = (HashMap<String, Object>) optionsObject;
                    return scriptContextFetchURL(scriptContext, url, options);
                }

                return null;
            }
        });

        // device()
        scriptContext.setObjectForKeyedSubscript("device", new JSFunction(scriptContext, "function") {
            public Object function(String key) {
                // Keys are compared exactly, and any other key returns null. "os" is a fixed
                // value, not a lookup.
                if (key.equals("id")) {
                    return UIDevice.getCurrentDevice().getUniqueIdentifier();
                } else if (key.equals("token")) {
                    return UIDevice.getCurrentDevice().getDeviceToken();
                } else if (key.equals("os")) {
                    return "Android";
                } else if (key.equals("version")) {
                    return UIDevice.getCurrentDevice().getSystemVersion();
                } else if (key.equals("language")) {
                    return NSLocale.getCurrentLocale().getLanguageCode();
                } else if (key.equals("country")) {
                    return NSLocale.getCurrentLocale().getCountryCode();
                } else {
                    return null;
                }
            }
        });

        // directory()
        scriptContext.setObjectForKeyedSubscript("directory", new JSFunction(scriptContext, "function") {
            public Object function(String key) {
                // Like device(), an unrecognized key returns null.
                if (key.equals("document")) {
                    return BaseKit.getPathForDocumentDirectory();
                } else if (key.equals("library")) {
                    return BaseKit.getPathForLibraryDirectory();
                } else if (key.equals("cache")) {
                    return BaseKit.getPathForCacheDirectory();
                } else if (key.equals("temporary")) {
                    return BaseKit.getPathForTemporaryDirectory();
                } else if (key.equals("books")) {
                    return BaseKit.getPathForBooksDirectory();
                } else if (key.equals("removable-storage")) {
                    return BaseKit.getRemovableStorageDirectories();
                } else {
                    return null;
                }
            }
        });

        // encode()
        scriptContext.setObjectForKeyedSubscript("encode", new JSFunction(scriptContext, "function") {
            // Byte arrays arrive as ArrayLists of numbers. A value of the wrong type for the
            // format gives null, while an unrecognized format returns the value unchanged.
            public Object function(String format, Object value, String encoding) {
                if (format.equals("string")) {
                    // array -> string
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        return NSString.getStringWithData(data);
                    } else {
                        return null;
                    }
                } else if (format.equals("html")) {
                    // string -> html
                    if (value instanceof String) {
                        return NSString.HTMLEncodedString((String)value);
                    } else {
                        return null;
                    }
                } else if (format.equals("base64")) {
                    // array or string -> base64
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        return NSData.base64String(data);
                    } else if (value instanceof String) {
                        // Strings are converted to UTF-8 bytes before encoding, so
                        // encode("base64", "é") encodes two bytes, not one.
                        byte[] data = NSString.getDataUsingEncoding((String)value, "UTF-8");
                        return NSData.base64String(data);
                    } else {
                        return null;
                    }
                } else if (format.equals("base64url")) {
                    // array or string -> base64url
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        return NSData.base64UrlString(data);
                    } else if (value instanceof String) {
                        byte[] data = NSString.getDataUsingEncoding((String)value, "UTF-8");
                        return NSData.base64UrlString(data);
                    } else {
                        return null;
                    }
                } else if (format.equals("hex")) {
                    // array -> hex
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        return NSData.hexString(data);
                    } else {
                        return null;
                    }
                } else {
                    // decode() differs here: it returns null for an unknown format.
                    return value;
                }
            }
        });

        // decode()
        scriptContext.setObjectForKeyedSubscript("decode", new JSFunction(scriptContext, "function") {
            // Each byte format decodes to an array of byte values. Other value types, and formats
            // not listed, give null.
            public Object function(String format, Object value, String encoding) {
                if (format.equals("url")) {
                    // url-encoded -> string
                    if (value instanceof String) {
                        return NSString.URLDecodedString((String)value);
                    } else {
                        return null;
                    }
                } else if (format.equals("html")) {
                    // html -> string
                    if (value instanceof String) {
                        return NSString.HTMLDecodedString((String)value);
                    } else {
                        return null;
                    }
                } else if (format.equals("base64")) {
                    // base64 -> array
                    if (value instanceof String) {
                        byte[] data = NSData.getDataFromBase64String((String)value);
                        return NSData.byteArray(data);
                    } else {
                        return null;
                    }
                } else if (format.equals("base64url")) {
                    // base64url -> array
                    if (value instanceof String) {
                        byte[] data =NSData.getDataFromBase64UrlString((String)value);
                        return NSData.byteArray(data);
                    } else {
                        return null;
                    }
                } else if (format.equals("hex")) {
                    // hex -> array
                    if (value instanceof String) {
                        byte[] data = NSData.getDataFromHexString((String)value);
                        return NSData.byteArray(data);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });

        // parse()
        scriptContext.setObjectForKeyedSubscript("parse", new JSFunction(scriptContext, "function") {
            public Object function(String format, Object value) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();

                if (format.equals("url")) {
                    // string -> url object
                    if (value instanceof String) {
                        Uri url = NSURL.getURLWithString((String)value);
                        // The result is a script-facing URL object wrapping the parsed Uri.
                        BKFetchUrl fetchUrl = new BKFetchUrl(scriptContext, url);
                        return fetchUrl;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        });

        // internal: normalize()
        scriptContext.setObjectForKeyedSubscript("__internal_normalize", new JSFunction(scriptContext, "function") {
            public Object function(String string, Object type) {
                // Only NFC is applied, and a missing form means NFC. Any other form, such as
                // "NFD", returns the string unchanged.
                if (type == null || type.equals("NFC")) {
                    String output = NSString.getPrecomposedStringWithCanonicalMapping(string);
                    return output;
                }

                return string;
            }
        });

        // normalize()
        scriptContext.evaluateScript("String.prototype.normalize = function(type) {var self = this.toString();return (function() { return __internal_normalize(self, type) })();}");

        // hash()
        scriptContext.setObjectForKeyedSubscript("hash", new JSFunction(scriptContext, "function") {
            // Digests come back as arrays of byte values. Strings are hashed through the NSString
            // helpers, arrays through the NSData helpers, and any other algorithm or value type
            // gives null.
            public ArrayList<Integer> function(String algo, Object value) {
                if (algo.equals("md5")) {
                    // md5
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        byte[] hash = NSData.md5Hash(data);
                        return NSData.byteArray(hash);
                    } else if (value instanceof String) {
                        return NSData.byteArray(NSString.md5Hash((String)value));
                    } else {
                        return null;
                    }
                } else if (algo.equals("sha256")) {
                    // sha256
                    if (value instanceof ArrayList) {
                        byte[] data = NSData.getDataFromByteArray((ArrayList)value);
                        byte[] hash = NSData.sha256Hash(data);
                        return NSData.byteArray(hash);
                    } else if (value instanceof String) {
                        return NSData.byteArray(NSString.sha256Hash((String) value));
                    }
                }

                return null;
            }
        });

        // random()
        scriptContext.setObjectForKeyedSubscript("random", new JSFunction(scriptContext, "function") {
            public ArrayList<Integer> function(int length) {
                // length is the number of random bytes; random(16) returns 16 values. If CKRandom
                // yields nothing, the script gets null.
                byte[] bytes = CKRandom.getDataWithLength(length);
                if (bytes != null) {
                    return NSData.byteArray(bytes);
                } else {
                    return null;
                }
            }
        });

        // speak()
        scriptContext.setObjectForKeyedSubscript("speak", new JSFunction(scriptContext, "function") {
            public void function(String text, String language, Object interrupt) {
                // Null or empty text stops speech instead of speaking. The language is set only
                // when it differs from the current one, and interrupt is read with script
                // truthiness through toBoolean.
                if (text != null && text.length() > 0) {
                    if (!mTextToSpeech.getLanguage().equals(language)) {
                        mTextToSpeech.setLanguage(language);
                    }

                    mTextToSpeech.speakText(text, toBoolean(interrupt));
                } else {
                    mTextToSpeech.stopSpeaking();
                }
            }
        });

        // listen()
        scriptContext.setObjectForKeyedSubscript("listen", new JSFunction(scriptContext, "function") {
            public void function(String language, final Object handler) {
                final BKScriptContext scriptContext = (BKScriptContext) getContext();

                // A non-empty language installs the handler and starts listening. Null or empty
                // stops listening and clears the handler, so results that arrive later are
                // dropped.
                if (language != null && language.length() > 0) {
                    mListenHandler = new RunBlock() {
                        @Override
                        public void run(Object object) {
                            // matches is null when recognition failed, since
                            // speechToTextDidFailToRecognizeText passes null.
                            final ArrayList<String> matches = (ArrayList<String>) object;
                            Runnable operation = new Runnable() {
                                @SuppressWarnings("unchecked")
                                @Override
                                public void run() {
                                    scriptContext.callWithArguments(handler, NSArray.getArrayWithObjects(new Object[]{matches}));
                                }
                            };
                            // The script handler runs as an operation on the calling context's
                            // queue, not on the thread that reported recognition.
                            scriptContext.addOperation(operation);
                        }
                    };

                    // The language is changed only when it differs, and always before listening
                    // starts.
                    if (!mSpeechToText.getLanguage().equals(language)) {
                        mSpeechToText.setLanguage(language);
                    }

                    mSpeechToText.startListening();
                } else {
                    mSpeechToText.stopListening();
                    mListenHandler = null;
                }
            }
        });

        // storage
        scriptContext.setObjectForKeyedSubscript("storage", new BKScriptStorage.Bridge(scriptContext, mStorage));
        
        // document
        scriptContext.setObjectForKeyedSubscript("document", new BKScriptDocument.Bridge(scriptContext, mDocument));

        // keychain
        scriptContext.setObjectForKeyedSubscript("keychain", new BKScriptKeychain.Bridge(scriptContext, mKeychain));

        // global
        scriptContext.setObjectForKeyedSubscript("global", scriptContext.getGlobalObject());
    }

    /**
     * Backs require(). text-to-speech and speech-to-text wrap this runtime's shared engines, so
     * all contexts drive the same engine. The other modules build a new engine on every call, so
     * requiring "http-server" twice gives two servers.
     */
    protected Object scriptContextGetModuleForName(BKScriptContext scriptContext, String name) {
        if (name.equals("text-to-speech")) {
            return new BKTextToSpeech.Bridge(scriptContext, mTextToSpeech);
        }

        if (name.equals("speech-to-text")) {
            return new BKSpeechToText.Bridge(scriptContext, mSpeechToText);
        }

        if (name.equals("tensorflow")) {
            return new BKTensorFlow.Bridge(scriptContext, new BKTensorFlow());
        }

        if (name.equals("http-server")) {
            return new BKHttpServer.Bridge(scriptContext, new BKHttpServer());
        }

        if (name.equals("tcp-server")) {
            return new BKTcpServer.Bridge(scriptContext, new BKTcpServer());
        }

        if (name.equals("ipfs-gateway")) {
            return new BKIpfsGateway.Bridge(scriptContext, new BKIpfsGateway());
        }

        if (name.equals("crypto")) {
            // crypto is returned without a Bridge; require() still converts it with toValue.
            return new BKScriptCrypto();
        }

        return null;
    }

    protected Object scriptContextFetchURL(BKScriptContext scriptContext, final Uri url, final HashMap<String, Object> options) {
        final BKScriptContext context = scriptContext;

        // The executor runs when the promise is created and starts the request right away.
        Object promise = context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(final Object resolve, final Object reject) {
                final BKScriptContext scriptContext = (BKScriptContext) getContext();

                // The options map sets the request's method, body and headers, and separately its
                // redirect mode.
                BKFetchRequest request = new BKFetchRequest(scriptContext, getRequestForURL(url, options));
                request.setRedirectMode(getRedirectModeForParams(options));
                request.sendRequestWithHandler(new BKFetchRequest.CompletionHandler() {
                    @Override
                    public void onComplete(BKFetchResponse response, BKFetchError error) {
                        // A null error resolves with the response. Any error rejects with the
                        // BKFetchError itself.
                        if (error == null) {
                            scriptContext.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{response}));
                        } else {
                            scriptContext.callWithArguments(reject, NSArray.getArrayWithObjects(new Object[]{error}));
                        }

                        // Both functions are released once one of them has been called, since the
                        // request settles only once.
                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        });

        return promise;
    }

    protected void scriptContextPerformHandlerAfterDelay(final BKScriptContext scriptContext, Object handler, final float delay) {
        // The timer is scheduled from the main thread, and when it fires the handler is added to
        // the context's queue.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Seconds become whole milliseconds by truncation: 1.5 gives 1500, and 0.0005
                // gives 0.
                BaseKit.performBlockAfterDelay((int)(delay * 1000.0F), new Runnable() {
                    @Override
                    public void run() {
                        Runnable operation = new Runnable() {
                            @Override
                            public void run() {
                                // The handler is called with no arguments.
                                scriptContext.callWithArguments(handler, null);
                            }
                        };
                        scriptContext.addOperation(operation);
                    }
                });
            }
        });
    }

    protected void scriptContextWriteLogMessage(BKScriptContext scriptContext, String message) {
        StringBuilder output = new StringBuilder();
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();
        // Contexts without a file name log as "unknown".
        String sourceURL = (scriptContext.getFilename() != null ? scriptContext.getFilename() : "unknown");

        output.append("[");

        // The shared formatter is locked while its format is set and used, so another caller
        // cannot change the pattern in between.
        synchronized (dateFormatter) {
            dateFormatter.setDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            output.append(dateFormatter.getStringFromDate(new Date()));
        }

        output.append(" ").append(sourceURL);

        if (mIdentifier != null) {
            output.append(" - ").append(mIdentifier);
        }

        // A line reads like "[05/03/2024 14:07:09.120 main.js - abc] hello", and the " - abc" part
        // appears only for a named runtime.
        output.append("] ").append(message);

        BKAppDelegate.getSharedDelegate().writeLogMessage(output.toString());
        // Logcat gets only the bare message, without the timestamp or source prefix.
        Log.e("BKScriptRuntime", message);
    }

    protected void scriptContextHandleException(BKScriptContext scriptContext, Exception exception) {
        StringBuilder output = new StringBuilder();
        String sourceURL = (scriptContext.getFilename() != null ? scriptContext.getFilename() : "unknown");
        String description = exception.toString();

        output.append("Exception in ").append(sourceURL);

        if (mIdentifier != null) {
            output.append(" - ").append(mIdentifier);
        }

        output.append(":").append("\n");

        for (String component : NSString.getComponentsSeparatedByString(description, "\n")) {
            output.append("  ").append(component).append("\n");
        }

        BKAppDelegate.getSharedDelegate().writeLogMessage(output.toString());
        Log.e("BKScriptRuntime", description);
    }

    /**
     * Builds the native request from the fetch options. Method and body are set only when they are
     * present; otherwise the request keeps its own defaults.
     */
    protected NSURLRequest getRequestForURL(Uri url, HashMap<String, Object> options) {
        NSURLRequest request = new NSURLRequest();
        String method = NSDictionary.getStringForKey(options, "method");
        String body = NSDictionary.getStringForKey(options, "body");
        HashMap<String,Object> headers = NSDictionary.getDictionaryForKey(options, "headers");

        request.setURL(url);

        if (method != null) {
            request.setHTTPMethod(method);
        }

        if (body != null) {
            // getBytes() uses the platform default charset.
            request.setHTTPBody(body.getBytes());
        }

        HashMap<String,Object> headersDict = NSDictionary.safeDictionary(headers);
        // Each header entry becomes one request header field, with its value read as a String.
        for (String headerField : headersDict.keySet()) {
            String headerValue = (String) headers.get(headerField);
            request.setValueForHTTPHeaderField(headerField, headerValue);
        }

        return request;
    }

    protected BKFetchRequest.RedirectMode getRedirectModeForParams(HashMap<String, Object> options) {
        // A missing redirect option counts as "follow", and so does any value other than "manual"
        // or "error".
        String string = NSDictionary.getStringForKey(options, "redirect", "follow");

        if (string.equals("manual")) {
            return BKFetchRequest.RedirectMode.Manual;
        } else if (string.equals("error")) {
            return BKFetchRequest.RedirectMode.Error;
        } else {
            return BKFetchRequest.RedirectMode.Follow;
        }
    }

    //---------------------------------------------------+
    //  BKSpeechToText.Delegate Methods                  |
    //+--------------------------------------------------

    @Override
    public void speechToTextDidRecognizeText(BKSpeechToText speechToText, ArrayList<String> texts) {
        // The field is read once into a local, so a listen() that clears it between the check and
        // the call cannot lead to a call on null.
        RunBlock handler = mListenHandler;
        if (handler != null) {
            handler.run(texts);
        }
    }

    @Override
    public void speechToTextDidFailToRecognizeText(BKSpeechToText speechToText, int errorCode) {
        RunBlock handler = mListenHandler;
        // A failure reaches the script handler as null instead of a list of matches; the error
        // code is not passed on.
        if (handler != null) {
            handler.run(null);
        }
    }

    //---------------------------------------------------+
    //  BKTextToSpeech.Delegate Methods                  |
    //+--------------------------------------------------

    @Override
    public void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String utteranceID) {
    }

    @Override
    public void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String utteranceID, boolean result) {
    }

    //---------------------------------------------------+
    //  BKObject Methods                                 |
    //+--------------------------------------------------

    @Override
    public void didRelease() {
        // The superclass's release work runs before the registry entry is removed.
        super.didRelease();

        // Holds the registry lock, so a concurrent get either finds the entry before removal or
        // creates a fresh runtime afterwards.
        synchronized (sScriptRuntimes) {
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sScriptRuntimes.remove(key);
        }
    }
}

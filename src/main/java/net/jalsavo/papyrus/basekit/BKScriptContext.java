/*
 * Extends a JavaScript context with a base path, an operation queue, a deactivation switch and two
 * stacks of directory paths. Before evaluating, nested evaluations push the directory of the
 * script, and for modules also the directory of the module file, then pop them afterwards. As a
 * result, getTopScriptPath and getTopModulePath name the directory at the current nesting depth.
 * Queued work goes through addOperation, which drops operations once deactivate has been called,
 * and toValue wraps native images, rects and points in script objects.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKScriptContext extends JSContext {

    private String mBasePath;
    private NSOperationQueue mQueue;
    /**
     * Volatile because deactivate writes it and operations read it when they run on the queue.
     */
    private volatile boolean mDeactivated;

    private String mFilename;
    /**
     * Used as stacks: each entry is the directory part of a path, pushed before evaluation and
     * popped after.
     */
    protected ArrayList<String> mScriptPaths;
    protected ArrayList<String> mModulePaths;

    public BKScriptContext(JSVirtualMachine vm, String basePath, NSOperationQueue queue) {
        super(vm);
        mBasePath = basePath;
        mQueue = queue;
        mScriptPaths = new ArrayList<String>();
        mModulePaths = new ArrayList<String>();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public NSOperationQueue getQueue() {
        return mQueue;
    }

    public boolean deactivated() {
        return mDeactivated;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public Object createPromiseWithExecutor(JSFunction executor) {
        // The script environment must define the global __internal_create_promise; its reference
        // is released after the call, and the promise it returns is handed back.
        Object func = getObjectForKeyedSubscript("__internal_create_promise");
        Object promise = callWithArguments(func, NSArray.getArrayWithObjects(new Object[]{executor}));
        releaseValue(func);
        return promise;
    }

    public void addOperation(final Runnable operation) {
        Runnable block = new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the operation runs, not when it is queued, so work
                // queued before deactivate is skipped as well; an operation already running is not
                // stopped.
                if (!mDeactivated) {
                    operation.run();
                }
            }
        };
        mQueue.addOperation(block);
    }

    public Object evaluateScriptAtPath(String sourceText, String scriptPath, String modulePath) {
        // The module directory is pushed here and the script directory inside the two-argument
        // call, so both stacks hold one more entry during evaluation.
        mModulePaths.add(NSString.getStringByDeletingLastPathComponent(modulePath));
        Object retval = evaluateScriptAtPath(
            sourceText,
            scriptPath
        );
        NSArray.removeLastObject(mModulePaths);
        return retval;
    }

    public Object evaluateScriptAtPath(String sourceText, String scriptPath) {
        mScriptPaths.add(NSString.getStringByDeletingLastPathComponent(scriptPath));
        Object retval = evaluateScript(
            (NSString.getPathExtension(scriptPath).equals("json")) ?
                String.format("JSON.parse(`\n%s\n`)", sourceText) : sourceText
        );
        NSArray.removeLastObject(mScriptPaths);
        return retval;
    }

    public void cacheModuleForKey(String key, Object module) {
        Object require = getObjectForKeyedSubscript("require");
        Object cache = getObjectForKeyedSubscript(require, "cache");
        // When require has no cache, an empty array is stored and read back, so the later store
        // writes into the script-side object.
        if (cache == null) {
            setObjectForKeyedSubscript(require, "cache", NSArray.getArrayWithObjects(new Object[0]));
            cache = getObjectForKeyedSubscript(require, "cache");
        }

        if (cache != null) {
            setObjectForKeyedSubscript(cache, key, module);
        }
    }

    public Object getCachedModuleForKey(String key) {
        Object require = getObjectForKeyedSubscript("require");
        Object cache = getObjectForKeyedSubscript(require, "cache");
        return (cache != null) ? getObjectForKeyedSubscript(cache, key) : null;
    }

    public String getTopModulePath() {
        return (String) NSArray.getLastObject(mModulePaths);
    }

    public String getTopScriptPath() {
        return (String) NSArray.getLastObject(mScriptPaths);
    }

    public void deactivate() {
        mDeactivated = true;
    }

    public Object toValue(Object obj) {
        // The checks run in order, so a type matching more than one branch takes the first;
        // anything else goes to JSContext.toValue.
        if (obj instanceof BKImageBuffer) {
            return new BKImageBuffer.Bridge(this, (BKImageBuffer) obj);
        }
        else if (obj instanceof UIImage) {
            return new BKScriptImage(this, (UIImage) obj);
        }
        else if (obj instanceof Rect) {
            return new BKScriptRect(this, (Rect) obj);
        }
        else if (obj instanceof Point) {
            return new BKScriptPoint(this, (Point) obj);
        }
        return super.toValue(obj);
    }

    public void release() {
        super.release();
    }

}

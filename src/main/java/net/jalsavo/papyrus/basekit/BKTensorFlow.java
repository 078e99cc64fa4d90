/*
 * Runs a TensorFlow Lite model through one Interpreter at a time and exposes load and run to
 * scripts as promises. loadModel treats a path without a leading slash as an asset, mapped through
 * BKAssetManager, and any other path as a file. runModel feeds raw ByteBuffers to the interpreter.
 * The script versions pass V8 array buffers' backing stores, so results land in the script's
 * output buffer. Each executor settles its promise, then releases the V8 handles it was given.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.V8ArrayBuffer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.tensorflow.lite.Interpreter;

public class BKTensorFlow implements BKTensorFlowExport {
    /**
     * Null until the first successful load; runModel and closeModel use it directly.
     */
    private Interpreter mInterpreter;

    public boolean loadModel(String path, Interpreter.Options options) {
        try {
            Interpreter previous = mInterpreter;
            // Example: "models/net.tflite" opens as an asset, "/data/net.tflite" as a file.
            if (! NSString.hasPrefix(path, "/")) {
                mInterpreter = new Interpreter(BKAssetManager.openMapAtPath(path), options);
            } else {
                mInterpreter = new Interpreter(new File(path), options);
            }
            // The old interpreter is closed only after the new one is built; if construction
            // throws, the assignment never happens and the previous model stays loaded.
            if (previous != null) {
                previous.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean runModel(ByteBuffer inputBuffer, ByteBuffer outputBuffer) {
        try {
            mInterpreter.run(inputBuffer, outputBuffer);
            // Rewinds so readers of the output start at position 0.
            outputBuffer.rewind();
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    public void closeModel() {
        mInterpreter.close();
    }

    // BKTensorFlowExport

    public Object scriptLoadModel(BKScriptContext scriptContext, String path, HashMap<String, Object> options) {
        return scriptContext.createPromiseWithExecutor(new JSFunction(scriptContext, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                if (loadModel(path, null)) {
                    // The promise is settled with no value, and both callbacks are then released
                    // since they are not called again.
                    scriptContext.callWithArguments(resolve, null);
                } else {
                    scriptContext.callWithArguments(reject, null);
                }
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }

    public Object scriptRunModel(BKScriptContext scriptContext, V8ArrayBuffer input, V8ArrayBuffer output) {
        return scriptContext.createPromiseWithExecutor(new JSFunction(scriptContext, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext scriptContext = (BKScriptContext) getContext();
                if (runModel(input.getBackingStore(), output.getBackingStore())) {
                    // Resolves with a one-element array holding the same output buffer the model
                    // wrote into; input, output and both callbacks are released afterwards.
                    scriptContext.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[] { output }));
                } else {
                    scriptContext.callWithArguments(reject, null);
                }
                releaseValue(input);
                releaseValue(output);
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }

    public void scriptCloseModel(BKScriptContext scriptContext) {
        closeModel();
    }

    // Bridge

    public interface Export {
        /**
         * Scripts get load and run only.
         */
        Object load(String path, HashMap<String, Object> options);
        Object run(V8ArrayBuffer input, V8ArrayBuffer output);
    }

    public static class Bridge extends JSObject implements Export {
        private BKTensorFlow mTensorFlow;

        public Bridge(BKScriptContext context, BKTensorFlow tfLite) {
            super(context, Export.class);
            mTensorFlow = tfLite;
        }

        public Object load(String path, HashMap<String, Object> options) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            return mTensorFlow.scriptLoadModel(scriptContext, path, options);
        }

        public Object run(V8ArrayBuffer input, V8ArrayBuffer output) {
            BKScriptContext scriptContext = (BKScriptContext) getContext();
            return mTensorFlow.scriptRunModel(scriptContext, input, output);
        }
    }
}

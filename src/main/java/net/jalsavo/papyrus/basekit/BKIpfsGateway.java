/*
 * Wraps an io.ipfs.api IPFS client so script code can bind to a node address and add files, with
 * each operation returned as a promise. bindAddress must succeed before addFileAtPath, since it
 * creates the client. Both return null on failure and store the exception in mError, which the
 * script methods pass to reject. Bridge exposes bind and add to the script context and forwards
 * them to the gateway.
 */
package net.jalsavo.papyrus.basekit;

import io.ipfs.api.IPFS;
import io.ipfs.api.MerkleNode;
import io.ipfs.api.NamedStreamable;

import java.io.File;
import java.util.List;

public class BKIpfsGateway implements BKIpfsGatewayExport {

    private IPFS mIPFS;
    private Exception mError;

    public String bindAddress(String addr) {
        try {
            mIPFS = new IPFS(addr);
            // The node's version string doubles as the success result of binding.
            return mIPFS.version();
        }
        catch (Exception err) {
            mError = err;
            return null;
        }
    }

    public String addFileAtPath(String path) {
        try {
            NamedStreamable.FileWrapper file = new NamedStreamable.FileWrapper(new File(path));
            List<MerkleNode> list = mIPFS.add(file);
            // Returns the base58 hash of the first node that the add call reports.
            return list.get(0).hash.toBase58();
        }
        catch (Exception err) {
            mError = err;
            return null;
        }
    }

    /**
     * Script-facing object registered with the Export interface; each call forwards with the
     * bridge's context.
     */
    public static class Bridge extends JSObject implements Export {
        private BKIpfsGateway mIpfsGateway;

        public Bridge(BKScriptContext context, BKIpfsGateway ipfsGateway) {
            super(context, Export.class);
            mIpfsGateway = ipfsGateway;
        }

        @Override
        public Object bind(String addr) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mIpfsGateway.scriptBindAddress(context, addr);
        }

        @Override
        public Object add(String path) {
            BKScriptContext context = (BKScriptContext)getContext();
            return mIpfsGateway.scriptAddFileAtPath(context, path);
        }
    }

    public interface Export {
        Object bind(String addr);
        Object add(String path);
    }

    @Override
    public Object scriptBindAddress(BKScriptContext context, final String addr) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext context = (BKScriptContext)getContext();
                // The blocking call runs inside the executor; a null result means failure and
                // rejects with the stored exception.
                String version = bindAddress(addr);
                if (version != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[] {
                        version
                    }));
                }
                else {
                    context.callWithArguments(reject, NSArray.getArrayWithObjects(new Object[] {
                        mError
                    }));
                }
            }
        });
    }

    @Override
    public Object scriptAddFileAtPath(BKScriptContext context, final String path) {
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                BKScriptContext context = (BKScriptContext)getContext();
                String hash = addFileAtPath(path);
                if (hash != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[] {
                            hash
                    }));
                }
                else {
                    context.callWithArguments(reject, NSArray.getArrayWithObjects(new Object[] {
                            mError
                    }));
                }
            }
        });
    }

}

// Stand-in for the IPFS HTTP client (io.ipfs.api.IPFS), which no registry here serves. It talks to
// no daemon: the node address (a multiaddr such as /ip4/127.0.0.1/tcp/5001) names a local folder
// under the temporary directory, and added content is kept there under its SHA2-256 multihash in
// Base58. The hash is taken over the raw bytes, so it is not the CID a real node would give.
package io.ipfs.api;

import io.ipfs.multihash.Multihash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class IPFS {
    private static final String VERSION = "local-stand-in-1";

    private final File mStore;

    /** Takes /ip4|ip6|dns|dns4|dns6/HOST/tcp/PORT; anything else is refused. */
    public IPFS(String multiaddr) {
        String[] parts = multiaddr != null ? multiaddr.split("/") : new String[0];
        if (parts.length != 5 || parts[0].length() != 0 || !parts[1].matches("ip4|ip6|dns|dns4|dns6")
                || parts[2].length() == 0 || !parts[3].equals("tcp") || !parts[4].matches("\\d{1,5}")) {
            throw new IllegalArgumentException("Invalid multiaddr: " + multiaddr);
        }
        mStore = new File(new File(System.getProperty("java.io.tmpdir"), "ipfs"),
                parts[2].replaceAll("[^A-Za-z0-9.-]", "_") + "_" + parts[4]);
    }

    public String version() throws IOException {
        if (!mStore.isDirectory() && !mStore.mkdirs()) {
            throw new IOException("Cannot open store " + mStore);
        }
        return VERSION;
    }

    public List<MerkleNode> add(NamedStreamable file) throws IOException {
        version();
        File temp = File.createTempFile("add", ".part", mStore);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = file.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        Multihash hash = new Multihash(digest.digest());
        File target = new File(mStore, hash.toBase58());
        if (target.exists()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot store " + target);
        }
        List<MerkleNode> nodes = new ArrayList<>();
        nodes.add(new MerkleNode(hash, file.getName()));
        return nodes;
    }
}

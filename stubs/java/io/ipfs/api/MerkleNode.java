// Stand-in for the IPFS client's MerkleNode (io.ipfs.api), which no registry here serves: the hash
// and name of one added piece of content.
package io.ipfs.api;

import io.ipfs.multihash.Multihash;

public class MerkleNode {
    public final Multihash hash;
    public final String name;

    MerkleNode(Multihash hash, String name) {
        this.hash = hash;
        this.name = name;
    }
}

// Stand-in for the IPFS client's Multihash (io.ipfs.multihash), which no registry here serves: a
// SHA2-256 multihash (code 0x12, length 32, digest) written in Base58, as IPFS names content.
package io.ipfs.multihash;

import java.math.BigInteger;

public class Multihash {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private final byte[] mBytes;

    public Multihash(byte[] sha256Digest) {
        mBytes = new byte[sha256Digest.length + 2];
        mBytes[0] = 0x12;
        mBytes[1] = (byte) sha256Digest.length;
        System.arraycopy(sha256Digest, 0, mBytes, 2, sha256Digest.length);
    }

    public String toBase58() {
        StringBuilder out = new StringBuilder();
        BigInteger value = new BigInteger(1, mBytes);
        BigInteger base = BigInteger.valueOf(58);
        while (value.signum() > 0) {
            BigInteger[] qr = value.divideAndRemainder(base);
            out.append(ALPHABET.charAt(qr[1].intValue()));
            value = qr[0];
        }
        for (int i = 0; i < mBytes.length && mBytes[i] == 0; i++) {
            out.append('1');
        }
        return out.reverse().toString();
    }

    @Override
    public String toString() {
        return toBase58();
    }
}

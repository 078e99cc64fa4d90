/*
 * Computes an MD5 or SHA-256 hash incrementally: a BKHash is built for one algorithm, fed strings
 * or byte arrays in any number of update calls, and then read with digest.
 */
package net.jalsavo.papyrus.basekit;

import java.security.MessageDigest;

public class BKHash {
    public enum BKHashAlgorithm {
        MD5,
        SHA256,
    }

    private BKHashAlgorithm mAlgorithm;
    private MessageDigest mDigest;

    public static BKHash getHashWithAlgorithm(BKHashAlgorithm algorithm) {
        return new BKHash(algorithm);
    }


    public BKHash(BKHashAlgorithm algorithm) {
        mAlgorithm = algorithm;
        mDigest = createMessageDigest(mAlgorithm);
    }

    /**
     * String.getBytes() encodes with the platform's default charset, so the same text can hash
     * differently where that default differs.
     */
    public void updateString(String string) {
        mDigest.update(string.getBytes());
    }

    public void updateData(byte[] data) {
        mDigest.update(data);
    }

    /**
     * MessageDigest.digest resets the digest after returning the hash, so the same BKHash can be
     * fed a new input without creating another.
     */
    public byte[] digest() {
        return mDigest.digest();
    }

    /**
     * Any exception from getInstance is rethrown unchecked with its cause; null is returned only
     * for an unmatched algorithm.
     */
    private MessageDigest createMessageDigest(BKHashAlgorithm algorithm) {
        try {
            if (algorithm == BKHashAlgorithm.MD5) {
                return MessageDigest.getInstance("MD5");
            } else if (algorithm == BKHashAlgorithm.SHA256) {
                return MessageDigest.getInstance("SHA-256");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return null;
    }
}

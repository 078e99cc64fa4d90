/*
 * Returns an array of the requested length filled with bytes from a new SecureRandom.
 */
package net.jalsavo.papyrus.basekit.cryptokit;

import java.security.SecureRandom;

final public class CKRandom {
	public static byte[] getDataWithLength(int length) {
		byte[] data = new byte[length];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(data);
		return data;
	}
}

/*
 * Builds keys in native code from a seed that is fixed at construction and a map of string
 * components supplied on each call.
 */
package net.jalsavo.papyrus.errs;

import java.util.HashMap;

public class KeyGenerator {

	private final String mSeed;

	private native byte[] nativeGenerateKey(String seed, HashMap<String, String> keyComponents);


	public KeyGenerator(String seed) {
		mSeed = seed;
	}

	public byte[] generateKey(HashMap<String, String> keyComponents) {
	    return nativeGenerateKey(mSeed, keyComponents);
	}
}

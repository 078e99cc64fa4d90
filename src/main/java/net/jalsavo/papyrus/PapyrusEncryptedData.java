/*
 * Decrypts AES-CBC data using a caller-supplied key. The padded form takes Base64 or raw bytes
 * with a zero IV. The complex form takes a header, a no-padding ciphertext section and trailing
 * bytes kept as they are. makeCipher builds the cipher and returns null on any error. Decryption
 * errors are swallowed, so callers get the unresized output buffer instead of an exception.
 */
package net.jalsavo.papyrus;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jalsavo.papyrus.basekit.DataUtils;
import net.jalsavo.papyrus.basekit.NSData;

public class PapyrusEncryptedData {

  public static byte[] getDataWithBase64String(String base64String, byte[] keyData) {
    // A null result from Base64 decoding makes this method return null without trying to decrypt.
    byte[] data = NSData.getDataFromBase64String(base64String);
    if (data != null) {
      return decryptData(data, keyData);
    }
    return null;
  }

  public static byte[] decryptComplexData(byte[] data, byte[] keyData) {
    // The layout is: bytes 0–3 hold the total length and 4–7 the aligned length, both
    // little-endian, 8–23 hold the IV, and the ciphertext starts at 24. With a total of 40 and an
    // aligned length of 32, 32 bytes are decrypted and 8 bytes are copied as they are.
    byte[] decryptedData = new byte[data.length];

    int totalLength = readInt32(data, 0);
    int alignedLength = readInt32(data, 4);
    byte[] iv = new byte[16];
    DataUtils.copyData(data, 8, 16, iv, 0);

    Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, keyData, iv, false);
    if (cipher != null) {
      try {
        // The aligned length must be a multiple of 16 bytes for a no-padding cipher.
        cipher.doFinal(data, 24, alignedLength, decryptedData, 0);
        if (totalLength > alignedLength) {
          DataUtils.copyData(data, 24 + alignedLength, totalLength - alignedLength, decryptedData, alignedLength);
        }
        decryptedData = DataUtils.resizeData(decryptedData, totalLength);
      } catch (Exception e) {
      }
    }

    return decryptedData;
  }

  public static byte[] decryptData(byte[] data, byte[] keyData) {
    // Sized 16 bytes larger than the input so doFinal always has room for its output.
    byte[] decryptedData = new byte[data.length + 16];
    // The IV stays all zero bytes.
    byte[] iv = new byte[16];

    int totalLength = data.length;
    Cipher cipher = makeCipher(Cipher.DECRYPT_MODE, keyData, iv, true);
    if (cipher != null) {
      try {
        int decryptedLength = cipher.doFinal(data, 0, totalLength, decryptedData, 0);
        // Trimmed to the byte count doFinal reports, which excludes the removed padding.
        decryptedData = DataUtils.resizeData(decryptedData, decryptedLength);
      } catch (Exception e) {
      }
    }

    return decryptedData;
  }

  public static byte[] encryptString(String src, byte[] keyData) {
    return null;
  }

  private static Cipher makeCipher(int opmode, byte[] key, byte[] iv, boolean pkcs5Padding) {
    try {
      String transformation = "AES/CBC/".concat(pkcs5Padding ? "PKCS5Padding" : "NoPadding");
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return cipher;
    } catch (Exception e) {
    }
    return null;
  }

  private static int readInt32(byte[] data, int offset) {
    // Little-endian: bytes 0x28, 0, 0, 0 give 40.
    int b1 = (data[offset + 0] & 0xFF) << 0;
    int b2 = (data[offset + 1] & 0xFF) << 8;
    int b3 = (data[offset + 2] & 0xFF) << 16;
    int b4 = (data[offset + 3] & 0xFF) << 24;
    return b1 | b2 | b3 | b4;
  }

}

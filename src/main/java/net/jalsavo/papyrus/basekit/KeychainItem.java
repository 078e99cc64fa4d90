/*
 * Stores strings encrypted under an RSA key pair held in the Android KeyStore, and keeps the
 * base64 ciphertext in SharedPreferences named after the service. setPasswordForIdentifier creates
 * the key pair on first use and encrypts with its public key. getPasswordForIdentifier decrypts
 * with the private key, so it returns null while no key pair exists. Both methods print any
 * failure and return false or null instead of throwing.
 */
package net.jalsavo.papyrus.basekit;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeychainItem {

    /**
     * Serves both as the key pair's alias in the KeyStore and as the preferences name when no
     * service is given.
     */
    static private final String KEY_ALIAS = "KeyStore";
    /**
     * Used both to open the KeyStore and to generate the key pair, so the generated pair is found
     * in the same store.
     */
    static private final String KEY_PROVIDER = "AndroidKeyStore";
    /**
     * RSA encrypts a single block, so a password whose UTF-8 bytes exceed what the key size and
     * PKCS#1 padding allow makes doFinal throw, and the set then returns false.
     */
    static private final String CIPHER_TRANSFORM = "RSA/ECB/PKCS1Padding";

    static public boolean setPasswordForIdentifier(String service, String key, String password) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(service);
            KeyStore keyStore = getSharedKeyStore(KEY_PROVIDER);
            Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
            if (certificate == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEY_PROVIDER);
                AlgorithmParameterSpec spec = getKeyGenParameterSpec(KEY_ALIAS);
                generator.initialize(spec);
                // With the AndroidKeyStore provider, generating the pair also stores it under the
                // alias, which is why the certificate is read again.
                generator.generateKeyPair();
                certificate = keyStore.getCertificate(KEY_ALIAS);
            }
            if (certificate != null) {
                PublicKey publicKey = certificate.getPublicKey();
                Cipher inputCipher = Cipher.getInstance(CIPHER_TRANSFORM);
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                String encryptedData = NSData.base64String(inputCipher.doFinal(passwordBytes));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(key, encryptedData);
                editor.commit();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    static public String getPasswordForIdentifier(String service, String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences(service);
            KeyStore keyStore = getSharedKeyStore(KEY_PROVIDER);
            // The key pair was generated without a password, so null is passed.
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(KEY_ALIAS, null);
            if (privateKey != null) {
                String encryptedData = sharedPreferences.getString(key, "");
                byte[] encryptedPasswordBytes = NSData.getDataFromBase64String(encryptedData);
                Cipher output = Cipher.getInstance(CIPHER_TRANSFORM);
                output.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] decryptedPasswordBytes = output.doFinal(encryptedPasswordBytes);
                return new String(decryptedPasswordBytes, StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    static private SharedPreferences getSharedPreferences(String service) {
        SharedPreferences sharedPreferences;
        if (service == null) {
            sharedPreferences = BaseKit.getSharedPreferences(KEY_ALIAS);
        } else {
            sharedPreferences = BaseKit.getSharedPreferences(service);
        }
        return sharedPreferences;
    }

    static private KeyStore getSharedKeyStore(String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(name);
        // An AndroidKeyStore must be loaded, here with a null parameter, before its entries can be
        // read.
        keyStore.load(null);
        return keyStore;
    }

    static private AlgorithmParameterSpec getKeyGenParameterSpec(String alias) {
        // API levels below 23 lack KeyGenParameterSpec and use the older KeyPairGeneratorSpec,
        // which needs a subject, a serial number and validity dates.
        if (Build.VERSION.SDK_INT < 23) {
            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(BaseKit.getApplication());
            builder.setAlias(alias);
            builder.setSubject(new X500Principal("CN=" + alias));
            builder.setSerialNumber(BigInteger.valueOf(1337));
            builder.setStartDate(new Date());
            builder.setEndDate(new Date());
            return builder.build();
        } else {
            KeyGenParameterSpec.Builder builder;
            // The key is limited to encryption and decryption, and only the PKCS#1 padding
            // declared here may be used with it, matching CIPHER_TRANSFORM.
            builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT);
            builder.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
            return builder.build();
        }
    }

}

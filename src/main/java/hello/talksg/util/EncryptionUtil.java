/*
 * Wraps standard Java crypto: 2048-bit RSA key generation, rebuilding RSA keys from encoded bytes,
 * RSA decryption through the BC provider, AES in CBC mode with PKCS5 padding, an MD5 hex digest,
 * and string helpers that combine AES with Base64 and UTF-8. encryptBase64 and decryptBase64 undo
 * each other for the same key string because both AES methods build the same fixed IV of 16 zero
 * bytes. On failure the key methods print the stack trace and return null, the Base64 helpers
 * catch any exception and return null, and the raw cipher methods throw.
 */
package hello.talksg.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    /**
     * Sixteen ASCII characters, so its UTF-8 bytes have the 16-byte length AES-128 needs when it
     * is passed as the key string to encryptBase64 or decryptBase64.
     */
    public static final String AES_KEY = "YOUR_AES_KEY_16B";

    /**
     * Each call creates a fresh pair; it returns null when the platform has no RSA
     * KeyPairGenerator.
     */
    public static final KeyPair generateRSA() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            KeyPair keyPair = keyGen.genKeyPair();

            return keyPair;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses RSA with no padding from the provider named BC; any provider, key or length problem is
     * thrown to the caller.
     */
    public static final byte[] decryptRSA(PrivateKey key, byte[] encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encrypted);
    }

    /**
     * Despite its name, encryptedBase64 must hold raw ciphertext, since decryptBase64 decodes the
     * Base64 first. The key must be 16, 24 or 32 bytes, and a wrong key or bad padding throws.
     */
    public static byte[] decryptAES(byte[] keyBytes , byte[] encryptedBase64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes ,"AES"), new IvParameterSpec(new byte[16]));
        byte[] decrypted = cipher.doFinal(encryptedBase64);
        return decrypted;
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of data encrypt to 16 bytes, and exactly
     * 16 bytes encrypt to 32.
     */
    public static byte[] encryptAES(byte[] keyBytes , byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes ,"AES"), new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(data);
        return encrypted;
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo DER bytes; malformed input prints the stack trace and
     * yields null.
     */
    public static PublicKey fromPublicKeyEncoded(byte[] encoded) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Expects PKCS#8 DER bytes, with the same null result on malformed input.
     */
    public static PrivateKey fromPrivateKeyEncoded(byte[] encoded) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getMD5(String str) {
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            bytes = md.digest(str.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException("NoSuchAlgorithmException", nsae);
        }
        // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 digest gives 32
        // characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b1 : bytes) {
            // Masking maps the signed byte to 0..255: byte -1 becomes 255 and prints ff, while 10
            // is below 0x10, so a 0 is prepended to give 0a.
            int b = b1 & 0xff;
            if (b < 0x10) sb.append("0");
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * The key string's UTF-8 bytes are the AES key, so a key whose byte length is not 16, 24 or 32
     * makes encryptAES throw, and this returns null. NO_WRAP keeps the Base64 output on one line.
     */
    public static String encryptBase64(String plainText, String key) {
        try {
            byte[] encrypted = encryptAES(key.getBytes(Charset.forName("UTF-8")), plainText.getBytes(Charset.forName("UTF-8")));
            String base64Encrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            return base64Encrypted;
        } catch (Exception ex) {
            TalkSGUtil.e("encryptBase64 error: ", ex);
        }
        return null;
    }

    /**
     * Reverses encryptBase64: decode the Base64, AES-decrypt with the same key string, then read
     * the bytes as UTF-8. Malformed Base64, a wrong key or bad padding all give null.
     */
    public static String decryptBase64(String encrypted, String key) {
        try {
            byte[] keyBytes = key.getBytes(Charset.forName("UTF-8"));
            byte[] encryptedBytes = encrypted.getBytes(Charset.forName("UTF-8"));
            byte[] msgBytes = Base64.decode(encryptedBytes, Base64.NO_WRAP);
            String plainText = new String(EncryptionUtil.decryptAES(keyBytes, msgBytes), Charset.forName("UTF-8"));
            return plainText;
        } catch (Exception ex) {
            TalkSGUtil.e("decryptBase64 error: ", ex);
        }
        return null;
    }
}

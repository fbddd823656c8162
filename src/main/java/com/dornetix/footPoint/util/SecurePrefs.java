/*
 * Wraps a SharedPreferences file so that values, and optionally keys, are stored AES-encrypted and
 * Base64 encoded. The key is the SHA-256 hash of a passphrase, and one fixed IV is shared by the
 * encrypt and decrypt ciphers, so each stored value can be decrypted later. Keys use ECB without
 * an IV, so a given key always encrypts to the same string, and get and put can find the same
 * entry. Crypto failures surface as the unchecked CryptoException.
 */
package com.dornetix.footPoint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.crash.FirebaseCrash;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {

    /**
     * Shared by getInstance; after the first call, later calls return this instance even when they
     * pass a different prefsName.
     */
    private static SecurePrefs instance = null;
    private final Cipher encryptCipher, decryptCipher, keyCipher;
    private final SharedPreferences prefs;
    private final boolean encryptKeys;

    public SecurePrefs(Context context, String prefsName, String encryptKey, boolean encryptKeys) {
        try {
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The ciphers must be created before init, because createIv reads the block size from
            // encryptCipher.
            init(encryptKey);
            prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            this.encryptKeys = encryptKeys;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    public static SecurePrefs getInstance(Context context,String prefsName){
        if(instance==null) {
            String packageName = context.getPackageName();
            // The passphrase is the prefs name followed by the package name, and keys are always
            // encrypted.
            instance = new SecurePrefs(context, prefsName, prefsName+packageName, true);
        }
        return instance;
    }

    protected void init(String encryptKey) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        IvParameterSpec ivSpec = createIv();
        SecretKeySpec secretKey = createKey(encryptKey);
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    protected IvParameterSpec createIv() {
        byte[] ivBytes = new byte[encryptCipher.getBlockSize()];
        // Copies the first block-size bytes of a constant string, 16 for AES, so every run uses
        // the same IV.
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, ivBytes, 0, encryptCipher.getBlockSize());
        return new IvParameterSpec(ivBytes);
    }

    protected SecretKeySpec createKey(String encryptKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = hashKey(encryptKey);
        // SHA-256 yields 32 bytes, so the key is AES-256.
        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    protected byte[] hashKey(String encryptKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(encryptKey.getBytes("UTF-8"));
    }

    public void put(String key, String value) {
        if (value == null) {
            // A null value deletes the entry instead of storing it.
            prefs.edit().remove(encodeKey(key)).commit();
        } else {
            putEncrypted(encodeKey(key), value);
        }
    }

    public String get(String key,String defaultValue) {
        if (prefs.contains(encodeKey(key))) {
            // The stored text is Base64 ciphertext; a value that does not decrypt throws
            // CryptoException instead of returning the default.
            String securedEncodedValue = prefs.getString(encodeKey(key), "");
            return decrypt(securedEncodedValue);
        }
        return defaultValue;
    }

    public void flush() {
        SharedPreferences.Editor editor = prefs.edit();
        // Commits an editor with no changes; put already commits each write itself.
        editor.commit();
    }


    private String encodeKey(String key) {
        // Keys encrypted with ECB are deterministic, which is what lets get find an entry written
        // by put.
        return encryptKeys ? encrypt(key, keyCipher) : key;
    }

    private void putEncrypted(String key, String value) {
        String encryptedValue = encrypt(value, encryptCipher);
        prefs.edit().putString(key, encryptedValue).commit();
    }



    protected String encrypt(String value, Cipher cipher) {
        byte[] secureValue;
        try {
            // doFinal returns the cipher to its initialized state, so the same Cipher objects are
            // reused for every call.
            secureValue = runCipher(cipher, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
        String secureValueEncoded = Base64.encodeToString(secureValue, Base64.NO_WRAP);
        return secureValueEncoded;
    }

    protected String decrypt(String secureValueEncoded) {
        byte[] securedEncodedValue = Base64.decode(secureValueEncoded, Base64.NO_WRAP);
        byte[] value = runCipher(decryptCipher, securedEncodedValue);
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    private static byte[] runCipher(Cipher cipher, byte[] bs) {
        try {
            return cipher.doFinal(bs);
        } catch (Exception e) {

            // Records the cipher state and the input array reference in the crash log before
            // rethrowing.
            FirebaseCrash.log((new com.google.gson.Gson()).toJson(cipher) + "bs=" + bs);

            throw new CryptoException(e);
        }
    }

    public static class CryptoException extends RuntimeException {

        public CryptoException(Throwable cause) {
            super(cause);
        }
    }
}

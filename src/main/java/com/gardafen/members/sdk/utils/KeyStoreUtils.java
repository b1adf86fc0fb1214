package com.gardafen.members.sdk.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Helpers for the AES keys that the fingerprint sign-in keeps in the Android keystore.
 */
public final class KeyStoreUtils {

    /**
     * Initializes cipher for encryption with the secret key stored under keyName in keyStore (an
     * "AndroidKeyStore" instance, loaded here). Returns false when the key was permanently
     * invalidated, for example because a fingerprint was enrolled or the lock screen was removed
     * after the key was created; the caller then cannot use fingerprint sign-in with it. Any other
     * failure throws a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}

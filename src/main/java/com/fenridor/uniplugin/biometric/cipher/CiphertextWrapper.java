/*
 * Holds a ciphertext together with the initialization vector used to encrypt it; both arrays are
 * stored and returned as the same references, and decryption needs both.
 */
package com.fenridor.uniplugin.biometric.cipher;

/**
 * 密文和加密时的初始化向量，由 Gson 存入 SharedPreferences
 */
public class CiphertextWrapper {

    private final byte[] ciphertext;

    private final byte[] initializationVector;

    public CiphertextWrapper(byte[] ciphertext, byte[] initializationVector) {
        this.ciphertext = ciphertext;
        this.initializationVector = initializationVector;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getInitializationVector() {
        return initializationVector;
    }
}

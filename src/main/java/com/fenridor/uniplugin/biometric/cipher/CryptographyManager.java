/*
 * Declares the contract for string encryption under a named key. A caller gets a cipher
 * initialized for encryption or for decryption with a stored IV, runs it over the data, and saves
 * or loads the resulting CiphertextWrapper in SharedPreferences.
 */
package com.fenridor.uniplugin.biometric.cipher;

import android.content.Context;

import javax.crypto.Cipher;

/**
 * 加密/解密相关接口
 */
public interface CryptographyManager {
    Cipher getInitializedCipherForEncryption(String keyName);
    /**
     * The IV must be the one kept in the CiphertextWrapper made at encryption time.
     */
    Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector);
    /**
     * 使用返回的[Cipher]对象[cipher]加密[plaintext]以形成[CiphertextWrapper]
     */
    CiphertextWrapper encryptData(String plaintext, Cipher cipher);
    /**
     * 使用适当初始化的 Cipher 对象解密秘密数据的 cipherText
     */
     String decryptData(byte[] cipherText, Cipher cipher);
     void persistCiphertextWrapperToSharedPrefs(CiphertextWrapper ciphertextWrapper,
                                                Context context, String filename, int mode, String prefKey);

      CiphertextWrapper getCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey);
}

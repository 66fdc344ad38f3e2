/*
 * Implements the contract with an AES-256 GCM key that lives in the Android keystore and requires
 * user authentication. To encrypt, a key is generated under the given name, and encryptData keeps
 * the ciphertext together with the cipher's IV in a CiphertextWrapper, which is saved as JSON in
 * SharedPreferences. To decrypt, that wrapper is loaded, a cipher is rebuilt from the same named
 * key and the stored IV, and decryptData turns the bytes back into UTF-8 text. The four cipher and
 * data methods catch every exception and return null, while the two SharedPreferences methods do
 * not catch.
 */
package com.fenridor.uniplugin.biometric.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@RequiresApi(api = Build.VERSION_CODES.M)
public class CryptographyManagerImpl implements CryptographyManager {

    /**
     * The key generator and the KeyStore lookup use the same provider, so getSecretKey finds keys
     * made by createKey.
     */
    private final static String ANDROID_KEYSTORE = "AndroidKeyStore";
    private final static String ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM;
    private final static String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;
    private final static String ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    /**
     * Key length in bits, so AES-256.
     */
    private final static int KEY_SIZE = 256;

    /**
     * This is a wrapper for the {@link KeyGenerator} class. The generated key is stored in the
     * AndroidKeyStore (since [ANDROID_KEYSTORE] was provided to the {@link KeyGenerator} instance).
     * The created key can only be used to encrypt/decrypt data using the GCM block mode (since
     * [ENCRYPTION_BLOCK_MODE] was provided to the {@link KeyGenParameterSpec.Builder} instance).
     * User authentication is required to use this key (since
     * [setUserAuthenticationRequired(true)] was called on the [KeyGenParameterSpec.Builder]
     * instance).
     *
     */
    private SecretKey createKey(String keyName) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // One alias serves both directions, so the key needs both purposes.
        int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, purposes);
        builder.setBlockModes(ENCRYPTION_BLOCK_MODE)
                .setEncryptionPaddings(ENCRYPTION_PADDING)
                .setKeySize(KEY_SIZE)
                .setUserAuthenticationRequired(true);


        KeyGenParameterSpec parameterSpec = builder.build();

        // Going through the keystore provider stores the key under keyName inside the keystore.
        // Generating again with the same name replaces the entry, so data encrypted under the
        // earlier key cannot be decrypted afterwards.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE);
        keyGenerator.init(parameterSpec);
        return keyGenerator.generateKey();
    }

    /**
     * 创建 CIPHER，算法为 AES，分组模式为 GCM，填充模式为 NoPadding
     */
    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Builds "AES/GCM/NoPadding", which must match the block mode and padding the key was
        // limited to, or cipher.init fails.
        String transformation = ENCRYPTION_ALGORITHM + "/"+ ENCRYPTION_BLOCK_MODE +"/"+ENCRYPTION_PADDING;
        return Cipher.getInstance(transformation);
    }

    /**
     * @return SecretKey
     */
    private SecretKey getSecretKey(String keyName) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        // If Secretkey was previously created for that keyName, then grab and return it.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android keystore must be loaded, with no input stream, before any entry can be read.
        keyStore.load(null);
        // Gives null when no key exists under keyName.
        return  (SecretKey) keyStore.getKey(keyName, null);
    }

    @Override
    public String decryptData(byte[] cipherText, Cipher cipher) {
        try {
            // Under GCM, doFinal also checks the authentication tag, so changed ciphertext or a
            // wrong IV throws and yields null. Because the key requires user authentication,
            // doFinal succeeds only on a cipher the user has authorized.
            byte[] bytes = cipher.doFinal(cipherText);
            return new String(bytes, StandardCharsets.UTF_8);
        }catch (Exception e){
             return null;
        }
    }

    @Override
    public CiphertextWrapper encryptData(String plaintext, Cipher cipher) {
        try {
            // The cipher was initialized without an IV, so the provider chose one. It is read back
            // here and must be stored with the ciphertext, or decryption is impossible.
            byte[] bytes = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return new CiphertextWrapper(bytes, cipher.getIV());
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public CiphertextWrapper getCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(filename, mode);
        // A missing entry gives null JSON, and Gson returns a null wrapper for null input.
        String json = sharedPreferences.getString(prefKey, null);
        return new Gson().fromJson(json,CiphertextWrapper.class );
    }

    @Override
    public Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector) {
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getSecretKey(keyName);

            // 128 is the GCM tag length in bits and must match the length used at encryption.
            GCMParameterSpec spec = new GCMParameterSpec(128,initializationVector);
            cipher.init(Cipher.DECRYPT_MODE,secretKey,spec);
            return cipher;
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public Cipher getInitializedCipherForEncryption(String keyName) {
        try {
            Cipher cipher = getCipher();
            // A new key is generated under keyName each time.
            SecretKey key= createKey(keyName);
            // Without a parameter spec the keystore generates a random IV, which encryptData later
            // reads with getIV.
            cipher.init(Cipher.ENCRYPT_MODE,key);
            return cipher;
        }catch (Exception e){
            return null;
        }
    }

    @Override
    public void persistCiphertextWrapperToSharedPrefs(CiphertextWrapper ciphertextWrapper, Context context, String filename, int mode, String prefKey) {
        String json = new Gson().toJson(ciphertextWrapper);
        SharedPreferences sharedPreferences = context.getSharedPreferences(filename, mode);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a later read in this process already sees the value.
        sharedPreferences.edit().putString(prefKey, json) .apply();
    }

}

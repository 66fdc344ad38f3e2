/*
 * Encrypts and decrypts with the SM4 block cipher in CBC mode with PKCS5 padding, using the
 * BouncyCastle JCE provider that the static block registers when the class loads. The string
 * methods take a hex key and IV, convert them to bytes and pass them to the byte-array methods.
 * Those build a fresh Cipher on each call through generateCbcCipher, so calls share no cipher
 * state. Keys come from a BouncyCastle KeyGenerator seeded by SecureRandom and can be returned as
 * hex.
 */
package com.fenridor.yyf.hy.tool.sm4;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class Sm4CbcUtil {
    /**
     * 算法名称
     */
    public static final String ALGORITHM_NAME = "SM4";
    
    /**
     * 加密算法/分组加密模式/分组填充方式
     */
    public static final String ALGORITHM_NAME_CBC_PADDING = "SM4/CBC/PKCS5Padding";

    /**
     * 默认密钥长度(位)
     */
    public static final int DEFAULT_KEY_SIZE = 128;
	private static final String ENCODING = "UTF-8";

	/**
	* 注册 BC 提供者
	*/
	static {
		// Security.addProvider returns -1 and changes nothing if a provider with the same name is
		// already installed, so the old one is removed first.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	* SM4 密钥(16进制)
	*/
	public static String sm4Key="YOUR_SM4_KEY_HEX";

	/**
	 * 向量iv
	 */

	public static String sm4Iv="YOUR_SM4_IV_HEX";
    
    /**
     * 生成全零向量
     * 
     * @return
     * @throws Exception
     */
    public static AlgorithmParameters generateIV() throws Exception {
        // iv 为一个全零的 16 字节数组
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        // No provider is named here, so this needs a registered provider that offers SM4
        // parameters, such as the BouncyCastle one added above.
        AlgorithmParameters params = AlgorithmParameters.getInstance(ALGORITHM_NAME);
        params.init(new IvParameterSpec(iv));
        return params;
    }

    /**
     * 由给定字节生成向量
     *
     * @param iv
     * @return
     * @throws Exception
     */
    public static AlgorithmParameters generateIV(byte[] iv) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance(ALGORITHM_NAME);
        params.init(new IvParameterSpec(iv));
        return params;
    }
    
    /**
     * 生成CBC暗号
     * 
     * @param algorithmName
     *          算法名称
     * @param mode
     *          模式(加密或解密)
     * @param key
     *          密钥
     * @return
     * @throws Exception
     */
    private static Cipher generateCbcCipher(String algorithmName, int mode, byte[] key, byte[] iv) throws Exception {
        // SM4 uses 16-byte keys and blocks, so key and IV must each be 16 bytes (32 hex
        // characters) or init throws.
        Cipher cipher = Cipher.getInstance(algorithmName, BouncyCastleProvider.PROVIDER_NAME);
        Key sm4Key = new SecretKeySpec(key, ALGORITHM_NAME);
        cipher.init(mode, sm4Key, generateIV(iv));
        return cipher;
    }
    
    /**
     * 自动生成密钥
     * 
     * @return
     * @throws Exception
     */
    public static byte[] generateKey() throws Exception {
        return generateKey(DEFAULT_KEY_SIZE);
    }
    
    /**
     * @param keySize
     * @return
     * @throws Exception
     */
    public static byte[] generateKey(int keySize) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_NAME, BouncyCastleProvider.PROVIDER_NAME);
        // keySize goes to the generator unchanged; the no-argument overload passes 128 bits, which
        // gives 16 encoded key bytes.
        kg.init(keySize, new SecureRandom());
        return kg.generateKey().getEncoded();
    }
    
    /**
     * PKCS5Padding 填充加密 CBC 加密
     * 
     * @param data
     * @param key
     *          16进制密钥
     * @return
     * @throws Exception
     */
    public static byte[] encryptCbcPadding(byte[] key, byte[] data, byte[] iv) throws Exception {
        Cipher cipher = generateCbcCipher(ALGORITHM_NAME_CBC_PADDING, Cipher.ENCRYPT_MODE, key, iv);
        // Padding always adds at least one byte up to a whole 16-byte block, so 5 input bytes give
        // 16 output bytes and 16 input bytes give 32.
        byte[] bs = cipher.doFinal(data);
        return bs;
    }
    
    /**
     * PKCS5Padding 填充解密 CBC 解密
     * 
     * @param data
     * @param key
     *          16进制密钥
     * @return
     * @throws Exception
     */
    public static byte[] decryptCbcPadding(byte[] key, byte[] data, byte[] iv) throws Exception {
        Cipher cipher = generateCbcCipher(ALGORITHM_NAME_CBC_PADDING, Cipher.DECRYPT_MODE, key, iv);
        // Input length must be a multiple of 16; doFinal throws BadPaddingException when the last
        // block does not end in valid padding, as happens with a wrong key.
        byte[] bs = cipher.doFinal(data);
        return bs;
    }
    

	/**
	 * sm4 密钥自动生成
	 *
	 * @return
	 * @throws Exception
	 */
	public static String generateKeyString() throws Exception {
		byte[] key = generateKey();
		return ByteUtils.toHexString(key);
	}

	/**
	 * sm4 加密
	 *
	 * @param key     16进制秘钥
	 * @param content 需要加密的内容
	 * @return
	 */
	public static String encrypt(String key, String content,String iv) throws Exception {
		byte[] keyBytes = ByteUtils.fromHexString(key);
		byte[] ivBytes = ByteUtils.fromHexString(iv);
		// The text is encoded as UTF-8 first, so "ab" (2 bytes) fills one block and comes back as
		// 32 hex characters.
		byte[] result = encryptCbcPadding(keyBytes, content.getBytes(ENCODING),ivBytes);
		return ByteUtils.toHexString(result);
	}

	/**
	 * sm4 解密
	 *
	 * @param key     16进制秘钥
	 * @param content 需要解密的内容
	 * @return
	 */
	public static String decrypt(String key, String content,String iv) throws Exception {
		byte[] keyBytes = ByteUtils.fromHexString(key);
		byte[] ivBytes = ByteUtils.fromHexString(iv);
		// content must be hex ciphertext such as encrypt returns; the decrypted bytes are read
		// back as UTF-8.
		byte[] result = decryptCbcPadding(keyBytes, ByteUtils.fromHexString(content),ivBytes);
		return new String(result, ENCODING);
	}

	public static void main(String[] args) throws Exception {
		// 生成随机数
		byte[] byte16 = new byte[16];
		Random random = new Random();
		for (int i = 0; i < 16; i++) {
			// nextInt(9) gives 0 to 8, and each byte stores that number: 7 becomes byte value 7,
			// not the character '7'.
			byte16[i] = Byte.parseByte(Integer.valueOf(random.nextInt(9)).toString());
		}
	}
}

/*
 * Round-trips a phone-number string through Sm4CbcUtil's hex-string SM4 CBC encrypt and decrypt
 * with a fixed IV, then checks that a second generated key does not recover the text.
 */
package com.fenridor.yyf.hy.tool.sm4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class Sm4CbcUtilTest {

    /**
     * 32 hex characters give the 16-byte IV that matches SM4's 128-bit block.
     */
    private static final String IV = "000102030405060708090a0b0c0d0e0f";

    @Test
    public void encryptThenDecryptGivesTheTextBackAndAWrongKeyDoesNot() throws Exception {
        String key = Sm4CbcUtil.generateKeyString();
        // 32 hex characters encode a 16-byte key.
        assertEquals(32, key.length());
        String cipher = Sm4CbcUtil.encrypt(key, "手机号13800000000", IV);
        assertEquals(64, cipher.length()); // 20 UTF-8 bytes pad to 32
        assertEquals("手机号13800000000", Sm4CbcUtil.decrypt(key, cipher, IV));

        String wrongKey = Sm4CbcUtil.generateKeyString();
        String decrypted;
        try {
            decrypted = Sm4CbcUtil.decrypt(wrongKey, cipher, IV);
        } catch (Exception badPadding) {
            decrypted = null;
        }
        assertNotEquals("手机号13800000000", decrypted);
    }
}

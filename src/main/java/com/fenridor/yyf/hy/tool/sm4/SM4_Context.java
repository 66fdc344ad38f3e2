/*
 * Holds SM4 settings: a mode flag, a padding choice and 32 round keys.
 */
package com.fenridor.yyf.hy.tool.sm4;

public class SM4_Context {
    /**
     * 加密解密标识
     */
    public int mode = 1;
    /**
     * 是否填充
     */
    public boolean isPadding = true;

    /**
     * 轮密钥
     */
    public long[] sk = new long[32];

    public SM4_Context() {
    }

}

package com.fenridor.yyf.hy.uniapp;

/**
 * 资源文件
 */

public final class R {

    private R() {
        // to prevent instantiate
    }
}

package com.fenridor.uniplugin.imageUtils;

public final class R {
    private R() {

    }
}

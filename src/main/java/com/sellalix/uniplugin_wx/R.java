package com.sellalix.uniplugin_wx;

public final class R {
    private R() {
    }
}

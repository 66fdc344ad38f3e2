package com.sellalix.uniplugin.faceauth;

public final class R {
    private R() {
    }
}

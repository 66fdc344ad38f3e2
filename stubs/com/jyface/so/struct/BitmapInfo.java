/*
 * Stand-in for the JY face engine's frame holder (com.jyface.so, a vendor's native library, not to
 * be had here): an RGB buffer, three bytes a pixel, with its size.
 */
package com.jyface.so.struct;

public class BitmapInfo {
    private final byte[] data;
    private final int width;
    private final int height;

    public BitmapInfo(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

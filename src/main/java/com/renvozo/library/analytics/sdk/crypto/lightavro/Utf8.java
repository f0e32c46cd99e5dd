/*
 * Keeps a string together with its UTF-8 bytes, so callers can read it as text or as bytes.
 */
package com.renvozo.library.analytics.sdk.crypto.lightavro;

import java.nio.charset.StandardCharsets;

/**
 * A string held as its UTF-8 bytes, as the encoder writes it.
 */
public class Utf8 implements CharSequence {
    private final String string;
    private final byte[] bytes;

    public Utf8(String string) {
        this.string = string;
        // The bytes are encoded once, here. length() counts chars, not bytes: for "é", length() is
        // 1 and getBytes() has 2 entries.
        this.bytes = string.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int length() {
        return string.length();
    }

    @Override
    public char charAt(int index) {
        return string.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return string.subSequence(start, end);
    }

    @Override
    public String toString() {
        return string;
    }
}

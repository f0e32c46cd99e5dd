package com.renvozo.core.util;

import android.content.res.AssetManager;

/**
 * Stand-in for the maker's native file decrypter (not rebuilt; no decoder is written here): an
 * encrypted file is not read, so every call answers null, as the decrypter does for a file it
 * can't open.
 */
public class CryptUtil {
    public static byte[] deCryptFile2BytesAssets(String path, boolean encrypted, AssetManager assets) {
        return null;
    }
}

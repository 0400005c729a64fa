package com.soltenia.speedx.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes written to it and hands them out as one Base64 string.
 */
public class Base64OutputStream extends ByteArrayOutputStream {

    public String getEncodedString() {
        return Base64.encodeToString(toByteArray(), Base64.NO_WRAP);
    }
}

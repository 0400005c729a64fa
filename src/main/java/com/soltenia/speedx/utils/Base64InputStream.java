package com.soltenia.speedx.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;

/**
 * Reads the bytes a Base64 string stands for; bad Base64 reads as an IOException.
 */
public class Base64InputStream extends android.util.Base64InputStream {

    public Base64InputStream(String encoded) {
        super(new ByteArrayInputStream(encoded.getBytes()), Base64.DEFAULT);
    }
}

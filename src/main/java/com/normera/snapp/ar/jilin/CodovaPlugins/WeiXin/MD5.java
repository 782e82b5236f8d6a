/*
 * Hashes a byte array with the JDK's MD5 MessageDigest and renders the 16 digest bytes as 32
 * lowercase hex characters.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins.WeiXin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The MD5 of the bytes as lower-case hex.
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
                // b & 0xff turns the signed byte into 0..255, e.g. -1 becomes 255, and %02x pads
                // small values, e.g. 10 prints as 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

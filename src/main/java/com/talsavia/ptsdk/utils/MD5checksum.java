/*
 * Computes MD5 digests and writes them as lower-case hex, two digits per byte. It hashes either a
 * string or a file read in 8 KB chunks, and compares the file's digest with an expected value.
 */
package com.talsavia.ptsdk.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5checksum {
    private static final String TAG = "MD5checksum";

    /**
     * Lower-case hex MD5 of the string's bytes.
     */
    public static String stringMD5(String input) {
        MessageDigest md = newDigest();
        // getBytes uses the platform's default charset, so non-ASCII text hashes in that encoding.
        return toHex(md.digest(input.getBytes()));
    }

    /**
     * True when the file's MD5 equals md5, case ignored; a missing or unreadable file gives false.
     */
    public static boolean checkMD5(String md5, String filePath) {
        MessageDigest md = newDigest();
        byte[] buffer = new byte[8192];
        int len;
        try {
            InputStream in = new FileInputStream(filePath);
            // read returns -1 at the end of the file, which stops the loop.
            while ((len = in.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            in.close();
        } catch (IOException e) {
            LogUtils.printErrorLog(TAG, "Can not read " + filePath);
            return false;
        }
        String fileMd5 = toHex(md.digest());
        LogUtils.printSimpleLog(TAG, "MD5 of " + filePath + ": " + fileMd5 + ", expected: " + md5);
        // A null expected value gives false, because equalsIgnoreCase returns false for null.
        return fileMd5.equalsIgnoreCase(md5);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte, so 0x0a becomes "0a" and a digest is always 32 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

package com.talsavia.ptsdk.utils;

/**
 * Big-endian conversions between numbers and bytes for the phone protocol, file transfers and the
 * pkl files, and the splitting of kl lines.
 */
public class CharacterTranslator {

    public static int byteToIntBigEnd(byte[] b, int start) {
        return ((b[start] & 0xFF) << 24) | ((b[start + 1] & 0xFF) << 16)
                | ((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF);
    }

    public static void intToByteBigEnd(int value, byte[] b, int start) {
        b[start] = (byte) (value >> 24);
        b[start + 1] = (byte) (value >> 16);
        b[start + 2] = (byte) (value >> 8);
        b[start + 3] = (byte) value;
    }

    public static short byteToShortBigEnd(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static float byteToFloat(byte[] b, int start) {
        return Float.intBitsToFloat(byteToIntBigEnd(b, start));
    }

    public static void floatToByte(float value, byte[] b, int start) {
        intToByteBigEnd(Float.floatToIntBits(value), b, start);
    }

    /**
     * Bytes from start up to end, exclusive; an end past the array stops at its last byte.
     */
    public static byte[] subBytes(byte[] src, int start, int end) {
        end = Math.min(end, src.length);
        byte[] sub = new byte[Math.max(0, end - start)];
        System.arraycopy(src, start, sub, 0, sub.length);
        return sub;
    }

    /**
     * Copies the first len bytes of src into dst at start.
     */
    public static void byteCat(byte[] dst, byte[] src, int start, int len) {
        System.arraycopy(src, 0, dst, start, len);
    }

    public static String[] splitStringWithBlank(String line) {
        return line.trim().split("\\s+");
    }
}

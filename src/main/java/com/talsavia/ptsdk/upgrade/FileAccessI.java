package com.talsavia.ptsdk.upgrade;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a part of a file from a position on.
 */
public class FileAccessI {
    private RandomAccessFile mFile;

    public FileAccessI(String name, long position) throws IOException {
        mFile = new RandomAccessFile(name, "rw");
        mFile.seek(position);
    }

    /**
     * @return the number of bytes written
     */
    public synchronized int write(byte[] b, int start, int len) throws IOException {
        mFile.write(b, start, len);
        return len;
    }
}

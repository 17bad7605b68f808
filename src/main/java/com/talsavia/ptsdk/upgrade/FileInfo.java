/*
 * Asks the server for the file size with a HEAD request and splits that byte range into parts,
 * each handed to a FileThreadFetch writing into the same file. It then wakes every half second to
 * sum the parts' progress until every part reports done or siteStop sets the stop flag. Last it
 * confirms each part reached its end and compares the file's MD5 with the one in the UpdateBean.
 */
package com.talsavia.ptsdk.upgrade;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.MD5checksum;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file in parts, each by its own FileThreadFetch, and tells the handler: 2003 at the
 * start, 2002 with the bytes done (arg1) and the total (arg2) as it goes, 2004 when the file is
 * whole and its MD5 matches, 3001 with arg1 1 for an MD5 mismatch, 2 for the network and 3 for
 * the disk. siteStop ends it without a message.
 */
public class FileInfo {
    private static final String TAG = "FileInfo";

    public static final int MSG_PROGRESS = 2002;
    public static final int MSG_START = 2003;
    public static final int MSG_FINISHED = 2004;
    public static final int MSG_ERROR = 3001;
    public static final int ERROR_MD5 = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_DISK = 3;

    private static final int PROGRESS_INTERVAL_MS = 500;

    private FileBean mFileBean;
    private UpdateBean mUpdateBean;
    private Handler mHandler;
    /**
     * Stays -1 until start has asked the server; fileSize returns this value.
     */
    private long mFileSize = -1;
    /**
     * Written by siteStop and read by start's polling loop, which is busy on another thread while
     * the download runs.
     */
    private volatile boolean mStop = false;
    /**
     * Null until start builds the parts; siteStop checks for that.
     */
    private FileThreadFetch[] mFetches;

    public FileInfo(FileBean fileBean, UpdateBean updateBean, Handler handler) throws IOException {
        mFileBean = fileBean;
        mUpdateBean = updateBean;
        mHandler = handler;
    }

    /**
     * Runs the whole download on the calling thread.
     */
    public void start() {
        mFileSize = requestFileSize();
        // A failed request, an error status and an unknown length (-1) all end here as a network
        // error, as does an empty file.
        if (mFileSize <= 0) {
            sendMessage(MSG_ERROR, ERROR_NETWORK, 0);
            return;
        }
        // The size travels in arg1, cast to int.
        sendMessage(MSG_START, (int) mFileSize, 0);
        File folder = new File(mFileBean.getSavePath());
        folder.mkdirs();
        String path = new File(folder, mFileBean.getFileName()).getPath();

        // A splitter of zero or below still gives one part.
        int parts = Math.max(1, mFileBean.getSplitter());
        long[] starts = new long[parts];
        mFetches = new FileThreadFetch[parts];
        try {
            for (int i = 0; i < parts; i++) {
                // Integer division puts the remainder in the later parts: size 10 in 3 parts gives
                // ranges 0–3, 3–6 and 6–10.
                starts[i] = mFileSize * i / parts;
                long end = mFileSize * (i + 1) / parts;
                mFetches[i] = new FileThreadFetch(mFileBean.getUrl(), path, starts[i], end, i, mHandler);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Creating a part can throw IOException, and that is reported as a disk error before
            // any part has started.
            sendMessage(MSG_ERROR, ERROR_DISK, 0);
            return;
        }
        for (FileThreadFetch fetch : mFetches) {
            fetch.start();
        }

        boolean over = false;
        while (!over && !mStop) {
            try {
                Thread.sleep(PROGRESS_INTERVAL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // over starts true and is ANDed with each part's flag, so it stays true only when
            // every part is done.
            over = true;
            long done = 0;
            for (int i = 0; i < parts; i++) {
                over &= mFetches[i].downOver;
                // The part's downloaded size is read as a file position, so its start is
                // subtracted: a part starting at 6 and now at 8 has done 2 bytes.
                done += mFetches[i].getDownloadedSize() - starts[i];
            }
            // A progress message goes out even on the pass that finds all parts done.
            sendMessage(MSG_PROGRESS, (int) done, (int) mFileSize);
        }
        if (mStop) {
            return;
        }
        for (int i = 0; i < parts; i++) {
            // A part short of its end offset means it stopped early, and no further message is
            // sent from here.
            if (mFetches[i].getDownloadedSize() < mFileSize * (i + 1) / parts) {
                // the part has reported its network error itself
                return;
            }
        }
        // Only a whole file reaches the MD5 check.
        if (MD5checksum.checkMD5(mUpdateBean.getMd5(), path)) {
            sendMessage(MSG_FINISHED, 0, 0);
        } else {
            LogUtils.printErrorLog(TAG, "MD5 mismatch: " + path);
            sendMessage(MSG_ERROR, ERROR_MD5, 0);
        }
    }

    private long requestFileSize() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mFileBean.getUrl()).openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("HEAD");
            // A status of 400 or above counts as no size, as does a missing Content-Length (-1).
            long size = connection.getResponseCode() < 400 ? connection.getContentLengthLong() : -1;
            connection.disconnect();
            LogUtils.printSimpleLog(TAG, "File size: " + size);
            return size;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets the flag first so the polling loop leaves on its next wake without sending a message,
     * then stops each part.
     */
    public void siteStop() {
        mStop = true;
        if (mFetches != null) {
            for (FileThreadFetch fetch : mFetches) {
                fetch.splitterStop();
            }
        }
    }

    public long fileSize() {
        return mFileSize;
    }

    private void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mHandler.sendMessage(msg);
    }
}

/*
 * Runs two asynchronous steps through AsyncHttp. obtainUpdateInfo reads a JSON body's url and sign
 * fields, and startDownload saves a URL to a path, reports progress as a percentage and checks the
 * MD5 before reporting success. Nothing here chains the steps; the caller passes the info's URL
 * and MD5 into startDownload. The mStopped flag, set by stopDownload, silences every callback that
 * arrives after the stop.
 */
package com.talsavia.ptsdk.utils;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.talsavia.ptsdk.model.AsyncHttp;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Fetches an APK the store server names: its entry (url and sign), then the file, whose MD5 is
 * checked. The callback hears on the thread that made the helper.
 */
public class UpgradeHelper {
    private static final String TAG = "UpgradeHelper";

    public static final int FAIL_NETWORK = 1;
    public static final int FAIL_INFO = 2;
    public static final int FAIL_MD5 = 3;

    private Callback mCallback;
    /**
     * Set once and never cleared, so after a stop this helper stays silent for any later request
     * too.
     */
    private boolean mStopped = false;

    public interface Callback {
        void onObtainUpdateInfoFinished(UpdateInfo updateInfo);

        /**
         * percent runs from 0 to 100.
         */
        void onDownloading(float percent);

        void onDownloadFinished(String apkFileName);

        void onFailed(int reason);
    }

    public static class UpdateInfo {
        public String mDownloadUrl;
        public String mMd5;
    }

    public UpgradeHelper(Context context, Callback callback) {
        mCallback = callback;
    }

    public void obtainUpdateInfo(String url) {
        AsyncHttp.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                // Dropped without any callback once stopped.
                if (mStopped) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    UpdateInfo info = new UpdateInfo();
                    // getString throws JSONException when a key is missing or the body is not a
                    // JSON object, and both cases give FAIL_INFO.
                    info.mDownloadUrl = json.getString("url");
                    info.mMd5 = json.getString("sign");
                    mCallback.onObtainUpdateInfoFinished(info);
                } catch (JSONException e) {
                    LogUtils.printErrorLog(TAG, "Bad update info: " + body);
                    mCallback.onFailed(FAIL_INFO);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                if (!mStopped) {
                    // A failed connection or an error status both report FAIL_NETWORK.
                    mCallback.onFailed(FAIL_NETWORK);
                }
            }
        });
    }

    public void startDownload(String url, final String path, final String md5) {
        AsyncHttp.get(url, new FileAsyncHttpResponseHandler(new File(path)) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Progress is reported only when the total is known, which avoids dividing by
                // zero; 512 of 2048 bytes gives 25.0.
                if (!mStopped && totalSize > 0) {
                    mCallback.onDownloading(bytesWritten * 100f / totalSize);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (mStopped) {
                    return;
                }
                // Checks the file written at path; on a mismatch the file stays on disk, and
                // delApk can remove it.
                if (MD5checksum.checkMD5(md5, path)) {
                    mCallback.onDownloadFinished(path);
                } else {
                    mCallback.onFailed(FAIL_MD5);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                if (!mStopped) {
                    mCallback.onFailed(FAIL_NETWORK);
                }
            }
        });
    }

    /**
     * Stops the download; the callback hears nothing more.
     */
    public void stopDownload() {
        // The flag is set before cancelling, so a callback already on its way finds it set and
        // returns silently.
        mStopped = true;
        AsyncHttp.current().cancelAllRequests(true);
    }

    public void delApk(String path) {
        // Gives no sign of whether a file was deleted.
        new File(path).delete();
    }
}

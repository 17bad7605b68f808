package com.talsavia.ptsdk.upgrade;

/**
 * What to download: the URL, the folder and file name to save it as, and into how many parts
 * to split it.
 */
public class FileBean {
    private String mUrl;
    private String mSavePath;
    private String mFileName;
    private int mSplitter;

    public FileBean(String url, String savePath, String fileName, int splitter) {
        mUrl = url;
        mSavePath = savePath;
        mFileName = fileName;
        mSplitter = splitter;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getSplitter() {
        return mSplitter;
    }
}

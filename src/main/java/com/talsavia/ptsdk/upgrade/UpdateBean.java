package com.talsavia.ptsdk.upgrade;

/**
 * The update the server offered: its URL and MD5.
 */
public class UpdateBean {
    private String mUrl;
    private String mMd5;

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getMd5() {
        return mMd5;
    }
}

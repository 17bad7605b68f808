/*
 * Runs one download in its own thread. The constructor builds an UpdateBean and a FileBean from
 * the URL, path, name and checksum and hands them, with the Handler, to a FileInfo. run starts
 * that FileInfo when a URL was given. stopDownload and getFileSize pass through to the same
 * FileInfo, so they depend on its construction having succeeded.
 */
package com.talsavia.ptsdk.upgrade;

import android.os.Handler;

import java.io.IOException;

/**
 * 
 * 
 * 功能：下载应用线程类
 * 
 * 说明：线程类，下载、停止等处理
 * 
 */
public class DownloadThread extends Thread {

	private String mDownloadUrl;
	private String mSavePath;
	private String mApkName;
	private String mMd5;
	private FileInfo mFileFetch;
	private Handler mHandler;
	
	public DownloadThread(String DownloadUrl,String SavePath,String ApkName,String md5,Handler handler) {
		this.mDownloadUrl = DownloadUrl;
		this.mSavePath = SavePath;
		this.mApkName = ApkName;
		this.mMd5 = md5;
		this.mHandler = handler;
		UpdateBean uBean = new UpdateBean();
		uBean.setUrl(mDownloadUrl);
		uBean.setMd5(mMd5);
		FileBean bean = new FileBean(mDownloadUrl, mSavePath, mApkName,
				1);
		try {
			mFileFetch = new FileInfo(bean, uBean, mHandler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
			if (mDownloadUrl != null) {
				mFileFetch.start();
			}
	}

	public void stopDownload() {
		mFileFetch.siteStop();
	}
	/**
	 * @return 文件大小
	 */
	public long getFileSize() {
		return mFileFetch.fileSize();
	}
}

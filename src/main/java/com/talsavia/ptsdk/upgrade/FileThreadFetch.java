/*
 * Downloads one byte range of a file over HTTP and writes it through a FileAccessI opened at the
 * start offset. run asks for data from startPos onward and advances startPos by what each write
 * reports, so startPos also serves as the downloaded size. Other threads can read progress and the
 * position, and can call splitterStop to end the loop; downOver is set once run is done.
 */
package com.talsavia.ptsdk.upgrade;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * 
 * 功能：下载升级文件按块进行下载的类
 * 
 * 说明：文件进行分块，线程时对文件块进行下载【第二级】
 * 
 */
public class FileThreadFetch extends Thread {
	/**
	 * volatile, so flags set by another thread are seen by the download loop.
	 */
	volatile boolean downOver = false; // 下载完成
	volatile boolean bStop = false; // 线程是否终止
	int progress = 0; // 进度值
	FileAccessI fileAccessI = null;// 文件操作I
	String sURL; // 下载路径
	long startPos; // 开始位置
	long endPos; // 结束位置
	int threadID; // id
	Handler mHandler;

	/**
	 * 功能：构造函数 说明：初始化
	 * 
	 * @throws IOException
	 */
	public FileThreadFetch(String sURL, String sName, long nStart, long nEnd,
			int id, Handler handler) throws IOException {
		this.sURL = sURL;
		this.startPos = nStart;
		this.endPos = nEnd;
		threadID = id;
		fileAccessI = new FileAccessI(sName, startPos);
		mHandler = handler;
	}

	/**
	 * 功能：实现线程 说明：下载结束后 downOver = true;
	 */
	@Override
	public void run() {
		// Each new request resumes at startPos, so if a stream ends before endPos the loop
		// connects again for the rest.
		while (startPos < endPos && !bStop) {
			try {
				URL url = new URL(sURL);
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();
				// 设置http请求超时
				httpConnection.setReadTimeout(10000);
				httpConnection.setRequestProperty("User-Agent", "Liter");
				// An open-ended range such as "bytes=1024-"; the read loop, not the server, stops
				// at endPos.
				String sProperty = "bytes=" + startPos + "-";
				httpConnection.setRequestProperty("RANGE", sProperty);
				InputStream input = httpConnection.getInputStream();
				byte[] b = new byte[1024];
				int nRead;
				while ((nRead = input.read(b, 0, 1024)) > 0 && startPos < endPos
						&& !bStop) {
					startPos += fileAccessI.write(b, 0, nRead);
					// 计算进度
					progress = (int) (startPos / (endPos / 100));
				}
				input.close();
				httpConnection.disconnect();
				downOver = startPos >= endPos;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure reports a network error and ends the thread without retrying.
				Message msg = Message.obtain();
				msg.what = FileInfo.MSG_ERROR;
				msg.arg1 = FileInfo.ERROR_NETWORK;
				mHandler.sendMessage(msg);
				break;
			}
		}
		downOver = true;

	}

	/**
	 * 
	 * 功能：获取下载进度
	 * 
	 * 说明：返回进度
	 * 
	 * @return 进度值
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * 
	 * 功能：获取已下载的数据字节数
	 * 
	 * @return 已下载的位置
	 */
	public long getDownloadedSize() {
		return startPos;
	}

	/**
	 * 
	 * 功能：遍历http响应头
	 * 
	 */
	public void logResponseHead(HttpURLConnection con) {
		for (int i = 1;; i++) {
			String header = con.getHeaderFieldKey(i);
			if (header == null)
				break;
		}
	}

	/**
	 * 
	 * 功能：停止下载
	 * 
	 */
	public void splitterStop() {
		bStop = true;
	}
}

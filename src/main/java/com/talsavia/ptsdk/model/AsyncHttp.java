package com.talsavia.ptsdk.model;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AsyncHttp {
	private static AsyncHttpClient instance = new AsyncHttpClient();

	/**
	 * 取得 HTTP 实例
	 * @return
	 */
	public synchronized static AsyncHttpClient current() {
		if (instance != null) return instance;
		instance = new AsyncHttpClient();
		return instance;
	}
	
	/**
	 *  GET 请求
	 * @param url
	 * @param params 参数
	 * @param responseHandler 响应事件
	 */
	public static void get(String url, RequestParams params,
			BinaryHttpResponseHandler responseHandler) {
		instance.get(url, params, responseHandler);	
	}
	
	/**
	 *  POST 请求
	 * @param url
	 * @param params
	 * @param responseHandler
	 */
	public static void post(String url, RequestParams params,
			BinaryHttpResponseHandler responseHandler) {
		instance.post(url, params, responseHandler);	
	}


	/**
	 *  POST 请求
	 * @param url
	 * @param params 参数
	 * @param asyncHttpResponseHandler 响应事件
	 */
	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		instance.post(url, params, asyncHttpResponseHandler);	
	}

	/**
	 *  GET 请求
	 * @param url
	 * @param asyncHttpResponseHandler 响应事件
	 */
	public static void get(String url,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		instance.get(url, asyncHttpResponseHandler);	
	}



}

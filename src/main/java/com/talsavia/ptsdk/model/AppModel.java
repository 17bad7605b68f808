/*
 * Builds server request URLs by joining the HOST base with fixed resource paths and query
 * parameters. The parameters come from the shared static token, serial and model fields, which
 * must be set before the builders run.
 */
package com.talsavia.ptsdk.model;

import com.talsavia.ptsdk.utils.LogUtils;

public class AppModel {
	private static final String TAG = "AppModel";
	public static final String HOST = "http://front.game-portal.example/";
	public static final String COUNTLY_SERVER = "http://stat.game-portal.example";
	
	public static final String LAYOUTING = "resource/layouting/";
	public static final String ITEM = "resource/item/";
	public static final String TOKEN = "active/";
	public static final String INDEX = "asset/index/" ;
	public static final String MAPPING = "asset/mapping/" ;
	public static final String TITLE = "asset/titles/" ;
	public static final String THUMBS = "asset/thumbs/" ;

	/**
	 * Read by toKenUrl and toSerial at call time; a null value is appended as the text "null".
	 */
	public static String token ;
	public static String serial;
	public static String model;
	
	private static AppModel instance;

	public static AppModel current() {
		if (instance != null) return instance;
		instance = new AppModel();
		return instance;
	}
	public static String toKenUrl(String url){
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		// A path ending in '/' starts a new query with '?', otherwise '&' joins an existing one;
		// for example "asset/index/" becomes "asset/index/?_token=" plus the token. An empty url
		// has no last character and throws.
		if(url.charAt(url.length() - 1) == '/'){
			sb.append("?");
		}else{
			sb.append("&");
		}
		sb.append("_token=").append(token);
		return  sb.toString();
	}
	public static String toSerial(String url){
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		// Always starts the query with '?', so url is expected to carry no query string already.
		sb.append("?serial=").append(serial).append("&model=").append(model);
		return  sb.toString();
	}
	public static String  getIndex(){
		return  HOST + toKenUrl(INDEX);
	}
	
	public static String  getToken(){
		return  HOST + toSerial(TOKEN);
	}
	
	public static String  getMapping(){
		return  HOST + toKenUrl(MAPPING);
	}
	
	public static String  getTitle(){
		return  HOST + toKenUrl(TITLE);
	}
	
	public static String  getThumbs(){
		return  HOST + toKenUrl(THUMBS);
	}
	
	public static String getLayouting(String pkg,String emu,String md5){
		return  HOST + LAYOUTING + pkg + "!" + emu +"/?sign="+md5 ;
	}
	public static String getLayouting(String pkg,String emu){
			return  HOST + LAYOUTING + pkg + "!" + emu +"/";
	}
	
	// Rotates "pkg!emu" left by v characters
	public static String getPackageNameVX(String pkg, String emu ,int v){	
		String pak = pkg + "!" + emu;
		int loffset = v;
		// With "ab!c" (length 4) and v=6 the offset is 6 % 4 = 2, giving "!cab"; a v equal to the
		// length is kept as is and returns the string unrotated.
		if(v>pak.length()){
			loffset = v%pak.length();
		}
		String pre = pak.substring(0,loffset);
		String rear = pak.substring(loffset);
		LogUtils.printSimpleLog("AppModel", "pad-"+rear+pre);
		return rear+pre;
	}

}

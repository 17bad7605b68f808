/*
 * Logging helpers controlled by one debug flag. initLogStat sets mDebugable from whether a file
 * named debugco exists at the external storage root, and copies the flag to GrapeDebug.DEBUG and
 * CountlyLoger.DEBUG. The tag-based print methods and the event dumpers log only while the flag is
 * true, so they stay silent until initLogStat finds the file. The printEmptyLog variants, print7,
 * printBoolean and printString log at error level regardless of the flag. The arrayToString
 * overloads build comma-separated text for use in log messages.
 */
package com.talsavia.ptsdk.utils;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talsavia.ptsdk.util.GrapeDebug;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ly.count.android.api.CountlyLoger;

public class LogUtils {
	
	private static boolean mDebugable = false;
	
	public static void initLogStat(){
		// Only the file's existence matters, not its contents. It is checked once per call, so
		// creating the file later takes effect only after initLogStat runs again.
		mDebugable = new File(Environment.getExternalStorageDirectory() + "/debugco").exists();
		GrapeDebug.DEBUG = mDebugable;
		CountlyLoger.DEBUG = mDebugable;
	}
	
	
	public static void printEmptyLog(){
			Log.e("XXXTestActivity","!!!!!!!!!!!!--------");
	}
	
	public static void printEmptyLog1(){
		Log.e("XXXTestActivity","!!!!!!!!!!!!--------1--");
	}
	
	public static void printEmptyLog2(){
		Log.e("XXXTestActivity","!!!!!!!!!!!!--------2--");
	}
	
	public static void printEmptyLog3(){
		Log.e("XXXTestActivity","!!!!!!!!!!!!--------3--");
	}
	
	/**
	 * Logs its six arguments in order, comma-separated, after "--->".
	 */
	public static void print7(int x, int y, boolean a, int b, int resX, int resY){
			Log.e("XXXX777","--->" + x + ","
			+ y + "," + a + "," + b + "," +
			 resX + "," + resY);
		
	}
	
	public static void printBoolean(boolean b){
			Log.e("XXXTestActivity","!!! boolean: " + b);
	}
	
	public static void printString(String s){
			Log.e("printString",s);
		
	}
	public static void printSimpleLog(String tag, String logText){
		if(mDebugable){
			Log.i(tag, logText);	
		}
	}
	
	public static void printWarningLog(String tag, String logText){
		if(mDebugable){
			Log.w(tag, logText);
		}
	}
	
	public static void printErrorLog(String tag, String logText){
		if(mDebugable){
			Log.e(tag, logText);
		}
	}
	
	/**
	 * Builds one line per pointer with its index, id, coordinates and pressure, then a line with
	 * the action index and masked action. The same text is shown in tv when one is given.
	 */
	public static void printMotionEventLog(String tag, MotionEvent event, TextView tv) {
        if (mDebugable) {
            int nIndex = event.getPointerCount();
            StringBuffer strInfo = new StringBuffer();
            strInfo.append("Receive Motion: " + "DeviceId=" + event.getDeviceId() + "src=" + event.getSource() +" ---------------\n");
            for (int i = 0; i < nIndex; ++i) {
                int id = event.getPointerId(i);
                strInfo.append("Index=" + i + ", id=" + id + ", x=" + event.getX(i) + ", y=" + event.getY(i) + ", pressure=" + event.getPressure(i) +"\n");
            }
            strInfo.append("Ext: index=" + event.getActionIndex() + ", action=" + event.getActionMasked()+"\n-------------------------------\n");
            Log.i(tag, strInfo.toString());
            if(tv != null){
            	tv.setText(strInfo);
            }
        }
    }
	
	/**
	 * Reads the properties of pointer 0 and a fixed set of joystick axes, each logged at verbose
	 * level with the device id and raw action. tv, if given, only gets a fixed marker text.
	 */
	@SuppressLint("NewApi")
	public static void printGenericMotionEventLog(String tag, MotionEvent ev, TextView tv) {
        if (mDebugable) {

            MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
            ev.getPointerProperties(0, pp);
            Log.v(tag, "devid:"+ev.getDeviceId()+", src:"+ev.getSource()+", ToolType:"+pp.toolType+", Action:"+ev.getAction());
            Log.v(tag, "Pointer Count:"+ev.getPointerCount());
            Log.v(tag, "["+ev.getDeviceId() + "][X]:" + ev.getAxisValue(MotionEvent.AXIS_X)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][Y]:" + ev.getAxisValue(MotionEvent.AXIS_Y)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][Z]:" + ev.getAxisValue(MotionEvent.AXIS_Z)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][RZ]:" + ev.getAxisValue(MotionEvent.AXIS_RZ)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][HATX]:" + ev.getAxisValue(MotionEvent.AXIS_HAT_X)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][HATY]:" + ev.getAxisValue(MotionEvent.AXIS_HAT_Y)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][LTRIGGER]:" + ev.getAxisValue(MotionEvent.AXIS_LTRIGGER)+"|"+ev.getAction());
            Log.v(tag, "["+ev.getDeviceId() + "][RTRIGGER]:" + ev.getAxisValue(MotionEvent.AXIS_RTRIGGER)+"|"+ev.getAction());
            if(tv !=null) tv.setText("---GenericMotionEvent---");
        }
    }

	public static void printKeyEventLog(String tag, KeyEvent event, TextView tv) {
        if (mDebugable) {
            String strInfo = "Receive Key: " + "DeviceID=" + event.getDeviceId() + ", " + "source=" + event.getSource() + ", " + "KeyCode=" + event.getKeyCode() + ", " + "ScanCode=" + event.getScanCode() + ", " + "Action=" + event.getAction();
            Log.i(tag, strInfo);
            if(tv != null){
            	tv.setText(strInfo);
            }
        }
    }
	
	/**
     * 打印HashMap，共调试程序使用
     *
     * @param map 映射
     */
    public static void printHashMap(String tag, HashMap<Integer, Integer> map) {
        if(mDebugable){
            Set<Map.Entry<Integer, Integer>> set = map.entrySet();
            Iterator<Map.Entry<Integer, Integer>> it = set.iterator();
            int i = 0;
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();
                Log.i(tag, "[" + (i++) + "]: " + String.valueOf(entry.getKey()) + " -> " + String.valueOf(entry.getValue()));
            }
            Log.i(tag, "-------------------------");        	
        }
    }
    
    /**
     * Each value is followed by a comma, so {1,2,3} gives "1,2,3," and an empty array gives an
     * empty string.
     */
    public static String arrayToString(int[] b){
    	StringBuffer sb = new StringBuffer();
    	for(int bb : b){
    		sb.append(bb);
    		sb.append(",");
    	}
    	return sb.toString();
    }
    
    public static String arrayToString(byte[] b){
    	StringBuffer sb = new StringBuffer();
    	// Bytes widen to signed ints, so a byte 0xFF prints as -1.
    	for(int bb : b){
    		sb.append(bb);
    		sb.append(",");
    	}
    	return sb.toString();
    }
    

}

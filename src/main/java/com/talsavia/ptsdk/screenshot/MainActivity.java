/*
 * An activity with no layout that turns key presses into screenshot requests through the
 * GLScreenShot singleton. Key 0 asks for the capture as a file and logs what the callback
 * receives. Key A asks for a Bitmap and writes it to a fixed path as JPEG. Each request sets the
 * save type, registers a new callback and then calls shotScreen, in that order, so the type and
 * callback are in place before the capture starts. The back key closes the activity, and touches
 * are consumed without effect.
 */
package com.talsavia.ptsdk.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.utils.GLScreenShot;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity {
	GL10 gl10 = null;
	EGL10 egl10 = null;
	EGLDisplay MlocalEGLDisplay;
	EGLSurface MlocalEGLSurface;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		// Returning true reports each touch as consumed; nothing else is done with it.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returning true for every key, not only back, reports all key-downs as handled.
		return true;
	}

	/**
	 * A press of key 0 or key A takes a screenshot; every key then goes on to onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		Log.e("dispatchKeyEvent()", "keyevent 000");

		if (event.getKeyCode() == KeyEvent.KEYCODE_0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Log.e("dispatchKeyEvent()", "keyevent");
			// 如果为按下动作
			/*
			 * 获得GLScreenShot实例,setSaveType（1）表示选择以File方式存储截图，
			 * 2表示直接将截图数据以android.graphics.Bitmap形式传递
			 */
			GLScreenShot gls = GLScreenShot.getInstance();
			gls.setSaveType(GLScreenShot.SAVE_TYPE_FILE);

			/*
			 * 注册回调监听器，启动截图线程
			 * 在onFinished方法中补充截图以后的处理程序
			 */
			gls.registerCallback(new GLScreenShot.CallBack() {

				@Override
				public void onFinished(Object obj) {
					// With SAVE_TYPE_FILE the callback receives the file's path.
					Log.e("callBack succeed", "Finished: " + obj);
				}
			});
			// Called last, after the save type and callback for this press are set.
			gls.shotScreen();
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_A
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 如果为按下动作
			/*
			 * 获得GLScreenShot实例,setSaveType（1）表示选择以File方式存储截图，
			 * 2表示直接将截图数据以android.graphics.Bitmap形式传递
			 */
			GLScreenShot gls = GLScreenShot.getInstance();
			gls.setSaveType(GLScreenShot.SAVE_TYPE_BITMAP);

			/*
			 * 注册回调监听器，启动截图线程
			 * 在onFinished方法中补充截图以后的处理程序
			 */
			gls.registerCallback(new GLScreenShot.CallBack() {

				@Override
				public void onFinished(Object obj) {
					// With SAVE_TYPE_BITMAP the callback receives a Bitmap. If the file cannot be
					// opened, the callback only logs the error.
					try {
						// FileOutputStream without append truncates, so each press replaces the
						// previous file at this path.
						String filePath = "/mnt/sdcard/bitmap.png";
						Log.e("bitmap save succeed", filePath);
						// compress writes JPEG data at quality 50 into the stream, whatever the
						// file name's suffix.
						FileOutputStream fos = new FileOutputStream(filePath);
						((Bitmap) obj).compress(Bitmap.CompressFormat.JPEG, 50,
								fos);
						// Flush and close are caught separately, so a failed flush still lets
						// close run.
						try {
							fos.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			gls.shotScreen();
		}

		return super.dispatchKeyEvent(event);

	}
}

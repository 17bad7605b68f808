/*
 * Captures the current OpenGL framebuffer on request. shotScreen only raises a flag; the next
 * processFrame call on the rendering thread reads a Width by Height pixel block. That block is
 * turned into a Bitmap and handed to the registered callback, either as the Bitmap or as the path
 * of a JPEG written to the current activity's files directory. The size comes from setWidthHeight
 * or from the EGL overload, which queries the surface on each frame. A single shared instance is
 * created lazily by getInstance.
 */
package com.talsavia.ptsdk.utils;

import android.graphics.Bitmap;

import com.talsavia.ptsdk.core.common.GlobalData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLScreenShot {
	private static final String TAG = "GLScreenShot";
	public static final int SAVE_TYPE_FILE = 1;
	public static final int SAVE_TYPE_BITMAP = 2;

	private static GLScreenShot mGLScreenShot;
	private static GL10 mGl10;
	private CallBack mCallback;
	
	private static final String FILE_NAME = "s.jpg";
	
	/**
	 * One-element arrays so that eglQuerySurface can write the surface size directly into them.
	 */
	int[] Width = new int[1];
	int[] Height = new int[1];
	private boolean mNeedShot = false;
	private int mSaveType = SAVE_TYPE_BITMAP;
	
	
	public static GLScreenShot getInstance(){
		if(mGLScreenShot == null){
			mGLScreenShot = new GLScreenShot();
		}
		return mGLScreenShot;
	}
	
	/**
	 * 启动截图
	 */
	public void shotScreen(){
		LogUtils.printSimpleLog(TAG, "shotScreen() is called");
		mNeedShot = true;		
	}
	
	/**
	 * 设置SAVE_TYPE_FILE/SAVE_TYPE_BITMAP（默认）
	 * @param type
	 */
	public void setSaveType(int type){
		mSaveType = type;
	}
	
	/**
	 * 设置回调
	 * @param callBack
	 */
	public void registerCallback(CallBack callBack){
		mCallback = callBack;
	}
	
	public void processFrame(GL10 gl10){
		mGl10 = gl10;
		if(mNeedShot){
			if(mCallback != null){
				// Width and Height must already hold a non-zero size, from setWidthHeight or the
				// EGL overload, before a shot is taken.
				Bitmap bitmap = SavePixels(0, 0, Width[0], Height[0]);
				if(mSaveType == SAVE_TYPE_BITMAP){
					mCallback.onFinished(bitmap);
				}else if(mSaveType == SAVE_TYPE_FILE){
					// The name is fixed, so each file-mode shot overwrites the previous s.jpg.
					String path = GlobalData.mCurActivity.getFilesDir() + "/" + FILE_NAME; 
					SaveJPG(bitmap, path);
					mCallback.onFinished(path);
				}
			}
			// The request is cleared even when no callback is registered, so a shot requested
			// before registerCallback is dropped.
			mNeedShot = false;
		}
	}
	
	public void processFrame(EGL10 egl10, EGLDisplay disp,EGLSurface surface){
		egl10.eglQuerySurface(disp, surface, EGL10.EGL_WIDTH, Width);
		egl10.eglQuerySurface(disp, surface, EGL10.EGL_HEIGHT, Height);
		// Refreshes Width and Height from the surface, then reuses the GL10 path with the current
		// context's GL object.
		processFrame((GL10) egl10.eglGetCurrentContext().getGL());
	}
	
	
	public void setWidthHeight(int x, int y){
		Width[0] = x;
		Height[0] = y;
		LogUtils.printSimpleLog(TAG, "setWidthHeight(): width =  " + Width[0] + "height =  " + Height[0]);
	}
	
	
	
	private static Bitmap SavePixels(int x, int y, int w, int h) {
		LogUtils.printSimpleLog(TAG, "SavePixels() is called");
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		mGl10.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// Swap red and blue channels and flip the image vertically
		for (int i = 0, k = 0; i < h; i++, k++) {
			for (int j = 0; j < w; j++) {
				int c = b[i * w + j];
				// Bits 16 to 23 move to 0 to 7, bits 0 to 7 move to 16 to 23, and the rest stay.
				// For example, 0xFF112233 becomes 0xFF332211.
				int pix = ((c >> 16) & 0xFF);
				int pix1 = ((c << 16) & 0x00FF0000);
				int pix2 = (c & 0xFF00FF00);
				c = pix2 | pix1 | pix;
				// glReadPixels returns rows starting at the bottom of the surface, so row i is
				// stored as row h-1-i of the bitmap.
				bt[(h - k - 1) * w + j] = c;
			}
			
		}

		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	private void SaveJPG(Bitmap bmp, String path) {
		try {
			LogUtils.printSimpleLog(TAG, "Save JPG: " + path);
			FileOutputStream out = new FileOutputStream(path);
			// JPEG quality is 70 on the 0 to 100 scale.
			bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	
	
	/**
	 * Receives a Bitmap for SAVE_TYPE_BITMAP or a String file path for SAVE_TYPE_FILE.
	 */
	public interface CallBack{
		void onFinished(Object object);
	}
	
	
}

package com.talsavia.ptsdk.core.translator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.utils.LogUtils;

/**
 * Routes a translated GrapeInputEvent to one target: the menu while it is open, the emulator when
 * one is configured, otherwise the current activity for normal apps or the event injector for the
 * rest.
 */
public class BaseEventTranslator {
	public static final String TAG = "BaseEventTranslator";
	
	private PEInterface mPEInterface = PEInterface.getInstance();
	protected InputDeviceManager mInputDeviceManager;
	protected Activity mActivity;
	
	public BaseEventTranslator(){
		mInputDeviceManager = InputDeviceManager.getInstance();
		
		// Every translator built sets the global injector, which redispatchEvent uses for apps
		// that are not normal.
		GlobalData.mInputEventInjector = InputEventInjector.getInstance();
	}
	
	public void setCurretActivity(Activity activity){
		mActivity = activity;
	}
	
	/**
	 * 
	 * @param event
	 * @return true if the event was non-null and handled, false otherwise
	 */
	@SuppressLint("NewApi")
	public boolean redispatchEvent(GrapeInputEvent event){
		boolean ret = false;
		if (event != null) {
			LogUtils.printSimpleLog(TAG, "RedispatchEvent: EventType=" + event.mType);
			switch (event.mType) {
				case GrapeInputEvent.EVENT_TYPE_KEY: // key event
					// While the menu is open, only navigation, confirm and back keys reach it; any
					// other key is dropped but still reported as handled.
					if (GlobalData.mGrapeMenuControler.getMenuStatus()){
						switch (event.mKeyEvent.getKeyCode()){
							case KeyEvent.KEYCODE_DPAD_UP:
							case KeyEvent.KEYCODE_DPAD_DOWN:
							case KeyEvent.KEYCODE_DPAD_LEFT:
							case KeyEvent.KEYCODE_DPAD_RIGHT:
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_ENTER:
							case KeyEvent.KEYCODE_BACK:
								sendKeyEventToMenuView(event.mKeyEvent);
								try {
									// Blocks the calling thread for 100 ms before the menu status
									// is read again below.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// menu was closed by this key, return to normal mapping
								if (!GlobalData.mGrapeMenuControler.getMenuStatus()) {
									EventMapper.getInstance().setMappingMode(EventMapper.MAPPING_MODE_NORMAL);
								}
								break;
							default:
								break;
						}
					}else{
						if (AppConfig.mEmuType != AppConfig.EMU_TYPE_NOEMU) {
							mPEInterface.injectEmuKey(event.mKeyEvent);
						}
						else {
							if (AppConfig.mAppType == AppConfig.APP_TYPE_NORMAL) {
								mActivity.dispatchKeyEvent(event.mKeyEvent);
							}
							else {
								GlobalData.mInputEventInjector.injectKeyEvent(event.mKeyEvent);
							}
						}
					}
					ret = true;
					break;
					
				case GrapeInputEvent.EVENT_TYPE_MOTION: // generic motion event
					LogUtils.printSimpleLog("redispatchEvent------>", "source=" + event.mMotionEvent.getSource()
							+ ", devid=" + event.mMotionEvent.getDeviceId());
					if (AppConfig.mEmuType != AppConfig.EMU_TYPE_NOEMU) {
						mPEInterface.injectEmuMotion(event.mMotionEvent);
					}
					else {
						if (AppConfig.mAppType == AppConfig.APP_TYPE_NORMAL) {
							LogUtils.printSimpleLog(TAG, "redispatch-----> MotionEvent.deviceId:" + event.mMotionEvent.getDeviceId());
							mActivity.dispatchGenericMotionEvent(event.mMotionEvent);
						}else {
							GlobalData.mInputEventInjector.injectGenericMotionEvent(event.mMotionEvent);
						}
					}
					ret = true;
					break;
				// Touch events skip the emulator check and always go to the activity or the
				// injector.
				case GrapeInputEvent.EVENT_TYPE_TOUCH: // single touch event
					if (AppConfig.mAppType == AppConfig.APP_TYPE_NORMAL) {
						mActivity.dispatchTouchEvent(event.mMotionEvent);
					}
					else {
						GlobalData.mInputEventInjector.injectTouchEvent(event.mMotionEvent);
					}
					ret = true;
					break;
				case GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI: // multi-touch events
					// A null event list leaves ret false, the only case besides a null event.
					if (event.mMotionEvents != null) {
						for (MotionEvent motionEvent : event.mMotionEvents) {
							if (AppConfig.mAppType == AppConfig.APP_TYPE_NORMAL) {
								mActivity.dispatchTouchEvent(motionEvent);
							}else {
								GlobalData.mInputEventInjector.injectTouchEvent(motionEvent);
							}
						}
						ret = true;
					}
					break;
				case GrapeInputEvent.EVENT_TYPE_TOUCH_SWIPE: // fling touch events, dispatched with a short delay
					for (MotionEvent motionEvent : event.mMotionEvents) {
						if (AppConfig.mAppType == AppConfig.APP_TYPE_NORMAL) {
							mActivity.dispatchTouchEvent(motionEvent);
						}
						else {
							GlobalData.mInputEventInjector.injectTouchEvent(motionEvent);
						}
						try {
							// Blocks 5 ms after each event, so 20 events hold the caller for at
							// least 100 ms.
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					ret = true;
					break;
				default:
					// Unknown event types are reported as handled without being dispatched.
					ret = true;
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Null entries are skipped, and the result is true for any non-null array whatever each event
	 * returned.
	 */
	public boolean redispatchEvent(GrapeInputEvent[] events){
		boolean ret = false;
		if (events != null) {
			for (GrapeInputEvent event : events) {
				if (event != null) {
					redispatchEvent(event);
				}
			}
			ret = true;
		}
		return ret;
	}
	
	public void sendKeyEventToMenuView(KeyEvent event){
		// Only logs the key and action here.
		LogUtils.printSimpleLog(TAG, "sendKeyEventToMenuView: " + event.getKeyCode() + ", " + event.getAction());
	}
}

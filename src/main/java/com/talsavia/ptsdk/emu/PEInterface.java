/*
 * Connects Android input handling to a native emulator library chosen by AppConfig.mEmuType. The
 * constructor loads the matching library, and getInstance hands out one shared instance, so the
 * load happens before the native pe* methods are reached. Device changes reported by
 * InputDeviceManager and RCManager listeners reach updateGamepadStat. That method merges both ID
 * lists and passes them to native code. Key and motion events go to native injection calls, while
 * BACK and START open a quit dialog or the settings menu.
 */
package com.talsavia.ptsdk.emu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.core.processor.FunctionProcessor;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.utils.LogUtils;

/**
 * PuTao Emulator 
 *
 */
public class PEInterface {
	private final static String TAG = "PEInterface";
	
	/**
	 * Each row pairs an emulator type, stored as its decimal string, with the native library name
	 * to load when AppConfig.mEmuType matches it.
	 */
	private final static String[][] libraries = {
		{ String.valueOf(AppConfig.EMU_TYPE_XEMU), "main" }
	};

	private static PEInterface mPEInterface;
	private static InputDeviceManager mInputDeviceManager = InputDeviceManager.getInstance();
	private static RCManager mRCManager = RCManager.getInstance();
	
	private AlertDialog mQuitDialog;
	
	
	/**
	 * Loads the library of every matching row; if no row matches the current emulator type,
	 * nothing is loaded and later native calls cannot link.
	 */
	public PEInterface() {
		for (String[] library : libraries) {
			if (library[0].equals(String.valueOf(AppConfig.mEmuType))) {
				System.loadLibrary(library[1]);
			}
		}
	}

	
	public static PEInterface getInstance() {
		if (mPEInterface == null) {
			mPEInterface = new PEInterface();
		}
		return mPEInterface;
	}
	
	
	/**
	 * 按键映射，由于模拟器的差异，需要根据不同的模拟器进行按键映射
	 * @param deviceId
	 * @param scancode
	 * @param keycode
	 * @return
	 */
	public int mapKey(int deviceId, int scancode, int keycode) {
		return mInputDeviceManager.mapKeySmartly(deviceId, scancode, keycode);
	}
	
	
	/**
	 * 判断设备是否支持
	 * @param source
	 * @return
	 */
	public boolean isSupportedGamepad(int source) {
		return mInputDeviceManager.isSupportedGamepad(source);
	}
	
	
	/**
	 * 强制刷新设备信息
	 */
	public void forceScanGamepad() {
		mInputDeviceManager.forceScanGamepad();
	}
	
	
	/**
	 * 更新控制设备状态
	 */
	public void updateGamepadStat() {
		// Either manager may return null, which is treated as zero devices.
		int[] gamepadIds = mInputDeviceManager.getCurrentIds();
		int[] rcIds = mRCManager.getCurrentIds();
		
		int gamepadCount = 0;
		int rcCount = 0;
		
		if (gamepadIds != null) {
			gamepadCount = gamepadIds.length;
		}
		if (rcIds != null) {
			rcCount = rcIds.length;
		}
		
		// Gamepad IDs come first, then remote-controller IDs; for example gamepads [3, 5] and
		// controllers [9] give [3, 5, 9].
		int[] ids = new int[gamepadCount + rcCount];
		int count = 0;
		
		if (gamepadIds != null) {
			for (int i = 0; i < gamepadCount; i++) {
				ids[count] = gamepadIds[i];
				++count;
			}
		}
		if (rcIds != null) {
			for (int i = 0; i < rcCount; i++) {
				ids[count] = rcIds[i];
				++count;
			}
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("Device updated: GamepadCount=%d, RcCount=%d, ids=", gamepadCount, rcCount));
		for (int id : ids) {
			sb.append(id + ", ");
		}
		LogUtils.printSimpleLog(TAG, sb.toString());
		
		// With no devices at all the native side is not called, so it is never sent an empty list.
		if (ids.length > 0) {
			peSetGamepadStat(ids);
		}
	}
	

	/**
	 * 界面功能键按下,执行相关界面功能操作
	 * @param gpcode
	 * @param action
	 */
	public void onFuncKeyPressed(int gpcode, int action) {
		LogUtils.printSimpleLog(TAG, "onFuncKeyPressed: " + gpcode + ", action=" + action);
		
		// Only BACK and START have actions here; any other code is logged and ignored.
		switch (gpcode) {
		case KeyEvent.KEYCODE_BACK:
			quit(action);
			break;
			
		case KeyEvent.KEYCODE_BUTTON_START:
			showMenu(action);
			break;
			
		default:
			break;
		}
	}
	
	
	/**
	 * 退出游戏
	 */
	public void quit(int action) {
		// Acting only on ACTION_DOWN keeps one press, which also delivers an up event, from
		// opening the dialog twice.
		if (action == KeyEvent.ACTION_DOWN) {
			// Android requires dialogs to be built and shown on the UI thread, so both steps are
			// posted to the shared UI handler.
			GlobalData.mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					buildQuitDialog();
					mQuitDialog.show();
				}
			});
		}
	}
	
	
	private void buildQuitDialog() {
		// GlobalData.mCurActivity serves as the dialog's context, so it must refer to a live
		// activity when the key is pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(GlobalData.mCurActivity);
		builder.setMessage("确定退出?")
			   .setCancelable(false)
			   .setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		mQuitDialog = builder.create();
	}


	/**
	 * 显示设定面板
	 */
	public void showMenu(int action) {
		FunctionProcessor.getInstance().showMenuShortPublic(action);
	}
	

	/**
	 * 开始监听设备状态
	 */
	public void startListenDeviceStat() {
		// New listener objects are created on each call; both forward add and remove notices to
		// updateGamepadStat.
		mInputDeviceManager.registerInputDeviceListener(new DeviceNotifyListener());
		mRCManager.registerControllerListener(new RCNotifyListener());
	}
	
	
	/**
	 * 停止设备状态监听
	 */
	public void stopListenDeviceStat() {
		// The input-device listener is removed by its MAGIC_KEY value rather than by object
		// reference, which is why DeviceNotifyListener reports that key.
		mInputDeviceManager.unregisterInputDeviceListener(DeviceNotifyListener.MAGIC_KEY);
		mRCManager.unregisterControllerListener();
	}
	
	
	/**
	 * 设置核心ID
	 * @param coreId
	 */
	public void setCoreId(int coreId) {
	}
	
	
	/**
	 * 设置ROM文件路径
	 * @param path
	 */
	public void setRomFile(String path) {
		peSetRomFile(path);
	}
	
	
	/**
	 * 注入模拟器按键
	 * @param event
	 */
	public void injectEmuKey(KeyEvent event) {
		LogUtils.printSimpleLog(TAG, String.format("Inject Emu Key: keycode=%d, action=%d", event.getKeyCode(), event.getAction()));
		// The event's device ID, key code and action go to native code unchanged; no mapping is
		// applied here.
		peInjectKey(event.getDeviceId(), event.getKeyCode(), event.getAction());
	}
	
	
	/**
	 * 注入模拟器摇杆坐标
	 * @param event
	 */
	@SuppressLint("NewApi")
	public void injectEmuMotion(MotionEvent event) {
		peInjectMotion(event.getDeviceId(), GrapeCode.GPCODE_AXIS_XY, event.getX(), event.getY());
	}
	
	

	
	/**
	 * Being an inner, non-static class, each callback recomputes the merged device list on the
	 * PEInterface that created it.
	 */
	public class DeviceNotifyListener implements InputDeviceManager.InputDeviceListener {
		public final static int MAGIC_KEY = 2995;

		@Override
		public void onInputDeviceAdded() {
			updateGamepadStat();
		}

		@Override
		public void onInputDeviceRemoved() {
			updateGamepadStat();
		}

		@Override
		public int magicKey() {
			return MAGIC_KEY;
		}
	}
	
	
	public class RCNotifyListener implements RCManager.ControllerListener {

		@Override
		public void onControllerAdded() {
			updateGamepadStat();
		}

		@Override
		public void onControllerRemoved() {
			updateGamepadStat();
		}
	}
	

	/**
	 * 设置当前接入的设备
	 * @param devIds
	 */
	public static native void peSetGamepadStat(int[] devIds);
	

	/**
	 * 设置核心ID
	 * @param coreId
	 */
	public static native void peSetCoreId(int coreId);
	
	
	/**
	 * 设置ROM文件路径
	 * @param path
	 */
	public static native void peSetRomFile(String path);

	
	private static native void peInjectKey(int devId, int keyCode, int stat);

	private static native void peInjectMotion(int devId, int axis, float x, float y);
}

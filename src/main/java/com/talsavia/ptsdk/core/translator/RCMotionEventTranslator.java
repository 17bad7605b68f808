package com.talsavia.ptsdk.core.translator;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;
import com.talsavia.ptsdk.core.common.MouseData;
import com.talsavia.ptsdk.core.device.MouseController;
import com.talsavia.ptsdk.core.processor.BaseEventProcessor;
import com.talsavia.ptsdk.core.processor.MouseProcessor;
import com.talsavia.ptsdk.remote.TouchVisiblePos;
import com.talsavia.ptsdk.utils.LogUtils;

/**
 * Turns remote stick, touch and mouse input into GrapeInputEvents and redispatches them.
 */
public class RCMotionEventTranslator extends BaseEventTranslator {
	private static final String TAG = "RCMotionEventTranslator";

	/**
	 * Fixed pointer id for taps from translateTouchTap, used whatever the deviceId.
	 */
	private static final int VIRTUAL_TOUCH_ID = 300;

	private EventMapper mEventMapper = EventMapper.getInstance();
	private MouseProcessor mMouseProcessor = MouseProcessor.getInstance();
	private MouseController mMouseController = MouseController.getInstance();
	private TouchVisiblePos mTouchVisiblePos = TouchVisiblePos.getInstance();

	public void setMouseData(MouseData pData) {
		mMouseProcessor.setMouseData(pData);
	}

	@SuppressLint("NewApi")
	public boolean translateStick(int deviceId, int gpCode, float xf, float yf) {
		LogUtils.printSimpleLog(TAG, "Start to translate to stick event, gpCode=" + gpCode + ", xf=" + xf + ", yf=" + yf);

		GrapeInputEvent mappingEvent;
		if (AppConfig.mEmuType == AppConfig.EMU_TYPE_NOEMU) {
			MappingConfig mappingConfig = mEventMapper.getMappingConfig(gpCode);
			if (mappingConfig != null) {
				BaseEventProcessor baseEventProcessor = mappingConfig.mBaseEventProcessor;
				// These fields must be set before doProcess, which reads them.
				baseEventProcessor.mMapping = mappingConfig.mMappingParams;
				// original event type 2: motion event
				mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalMotionEvent(
						2, SystemClock.uptimeMillis(), xf, yf);
				mappingEvent = baseEventProcessor.doProcess();
			}
			else {
				// Stick codes with no mapping configure produce no event.
				return true;
			}

		}
		else {
			// With an emulator the raw axis values pass through as a type 4 generic motion event.
			MotionEvent motionEvent = InputEventBuilder.createGenericMotionEvent(deviceId, xf, yf);
			// type 4: generic motion event
			mappingEvent = new GrapeInputEvent(4, motionEvent, null);
		}
		redispatchEvent(mappingEvent);
		return true;
	}

	public boolean translateTouchTap(int deviceId, int xf, int yf, int action) {

		MotionEvent[] mTouchEvents = InputEventBuilder.createMutilTouchEvent(VIRTUAL_TOUCH_ID, xf, yf, action);
		// type 12: multi-touch events
		GrapeInputEvent multiTouchEvent = new GrapeInputEvent(12,
				mTouchEvents, null);
		redispatchEvent(multiTouchEvent);
		return true;
	}

	/* 触屏多点事件 */
	public boolean translateTouchMulti(int deviceId, int action, int[] pids, int[] xf, int[] yf) {
		GrapeInputEvent multiTouchEvent;
		MotionEvent[] mTouchEvents;

		// xf and yf are read at the same index as pids, so each needs at least pids.length
		// entries.
		int touchNum = pids.length;

		// Visible positions are posted before any of the touches are dispatched.
		mTouchVisiblePos.postUpdatePos(pids, xf, yf, action);

		// Each pointer goes out as its own type 12 event, in pids order, all with the same action.
		for (int i = 0; i < touchNum; i++) {
			mTouchEvents = InputEventBuilder.createMutilTouchEvent(pids[i], xf[i], yf[i], action);
			multiTouchEvent = new GrapeInputEvent(12, mTouchEvents,
					null);
			redispatchEvent(multiTouchEvent);
		}

		return true;
	}

	/* 鼠标 */
	public boolean translateMouseMove(int deviceId, int xf, int yf) {
		if (AppConfig.mMouseEnabled) {
			// only move the mouse when the right stick is in config mode 1
			if ((xf != 0 || yf != 0) && mEventMapper.getRightStickConfigMode() == 1) {
				mMouseController.postUpdateMouse(xf, yf);
				mMouseController.postShowMouse();
				mMouseController.mDeadTime = 0;
			}
		}
		return true;
	}

	/**
	 * Translates a key through the current mapping configure and redispatches
	 * the result; keys without a mapping configure are ignored.
	 * 
	 * @param keycode
	 * @param keyAction
	 * @return always true.
	 */
	public boolean translateKey(int keycode, int keyAction) {
		LogUtils.printSimpleLog(TAG, "Start to translate gpcode=" + keycode + ", event=" + keyAction);
		GrapeInputEvent mappingEvent;
		MappingConfig mappingConfig = mEventMapper.getMappingConfig(keycode);

		if (mappingConfig != null) {
			mappingConfig.mBaseEventProcessor.mMapping = mappingConfig.mMappingParams;
			mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalKeyEvent(keycode,
					keyAction, SystemClock.uptimeMillis());
			mappingEvent = mappingConfig.mBaseEventProcessor.doProcess();
			redispatchEvent(mappingEvent);
		}
		else {
			return true;
		}

		return true;
	}

	/* 鼠标点击事件 */
	public boolean translateMouseClick(int deviceId, int keycode, int keyAction) {
		// While the mouse is disabled every click is ignored; so are codes other than 250 and 251.
		if (AppConfig.mMouseEnabled) {
			MotionEvent[] touchEvents;
			GrapeInputEvent mouseEvent;
			switch (keycode) {
			case 250: // left button: touch at the mouse position
				// The touch events come from the mouse controller, so the tap lands at the current
				// mouse position.
				touchEvents = mMouseController.postMouseClick(keyAction);
				mouseEvent = new GrapeInputEvent(12,
						touchEvents, null);
				redispatchEvent(mouseEvent);
				break;

			case 251: // right button: translated as key code 4
				// Key code 4 is KeyEvent.KEYCODE_BACK, so the right button uses the back key's
				// mapping configure.
				translateKey(4, keyAction);
				break;

			default:
				break;
			}
		}
		return true;
	}
}

package com.talsavia.ptsdk.core.translator;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.common.GrapeCode;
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
				mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalMotionEvent(
						GrapeOriginalEvent.TYPE_MOTION, SystemClock.uptimeMillis(), xf, yf);
				mappingEvent = baseEventProcessor.doProcess();
			}
			else {
				// Stick codes with no mapping configure produce no event.
				return true;
			}

		}
		else {
			// With an emulator the raw axis values pass through as a generic motion event.
			MotionEvent motionEvent = InputEventBuilder.createGenericMotionEvent(deviceId, xf, yf);
			mappingEvent = new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_MOTION, motionEvent, null);
		}
		redispatchEvent(mappingEvent);
		return true;
	}

	public boolean translateTouchTap(int deviceId, int xf, int yf, int action) {

		MotionEvent[] touchEvents = InputEventBuilder.createMutilTouchEvent(VIRTUAL_TOUCH_ID, xf, yf, action);
		GrapeInputEvent multiTouchEvent = new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI,
				touchEvents, null);
		redispatchEvent(multiTouchEvent);
		return true;
	}

	/* 触屏多点事件 */
	public boolean translateTouchMulti(int deviceId, int action, int[] pids, int[] xf, int[] yf) {
		GrapeInputEvent multiTouchEvent;
		MotionEvent[] touchEvents;

		// xf and yf are read at the same index as pids, so each needs at least pids.length
		// entries.
		int touchNum = pids.length;

		// Visible positions are posted before any of the touches are dispatched.
		mTouchVisiblePos.postUpdatePos(pids, xf, yf, action);

		// Each pointer goes out as its own multi-touch event, in pids order, all with the same action.
		for (int i = 0; i < touchNum; i++) {
			touchEvents = InputEventBuilder.createMutilTouchEvent(pids[i], xf[i], yf[i], action);
			multiTouchEvent = new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI, touchEvents,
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
		// While the mouse is disabled every click is ignored; so are codes other than the mouse buttons.
		if (AppConfig.mMouseEnabled) {
			MotionEvent[] touchEvents;
			GrapeInputEvent mouseEvent;
			switch (keycode) {
			case GrapeCode.GPCODE_KEY_MOUSE_LEFT: // touch at the mouse position
				// The touch events come from the mouse controller, so the tap lands at the current
				// mouse position.
				touchEvents = mMouseController.postMouseClick(keyAction);
				mouseEvent = new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_TOUCH_MULTI,
						touchEvents, null);
				redispatchEvent(mouseEvent);
				break;

			case GrapeCode.GPCODE_KEY_MOUSE_RIGHT: // the back key's mapping configure
				translateKey(GrapeCode.GPCODE_KEY_BACK, keyAction);
				break;

			default:
				break;
			}
		}
		return true;
	}
}

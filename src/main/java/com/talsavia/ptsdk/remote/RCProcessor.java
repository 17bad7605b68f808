/*
 * Turns decoded control messages from a remote controller into input events. process checks the
 * message category and then its subtype with MessageHelper, extracts the fields and calls the
 * matching process method. That method logs and forwards to the key translator for gamepad
 * buttons, or to the motion translator for sticks, touches and mouse. A message whose subtype
 * matches none of the checks is dropped without a log. setCurretActivity gives both translators
 * the same activity.
 */
package com.talsavia.ptsdk.remote;

import android.app.Activity;

import com.talsavia.ptsdk.core.device.RemoteController;
import com.talsavia.ptsdk.core.translator.RCKeyEventTranslator;
import com.talsavia.ptsdk.core.translator.RCMotionEventTranslator;
import com.talsavia.ptsdk.utils.LogUtils;

public class RCProcessor {
	private static final String TAG = "RCProcessor";
	private static RCProcessor mRCProcessor = null;
	
	private RCKeyEventTranslator mRCKeyEventTranslator = null;
	private RCMotionEventTranslator mRCMotionEventTranslator = null;
	
	public RCProcessor() {
		mRCKeyEventTranslator = new RCKeyEventTranslator();
		mRCMotionEventTranslator = new RCMotionEventTranslator();
	}
	
	/**
	 * Shared instance used by RCManager; the constructor is public too, so separate instances with
	 * their own translators can exist.
	 */
	public static RCProcessor getInstance() {
		if(mRCProcessor == null) {
			mRCProcessor = new RCProcessor();
		}
		
		return mRCProcessor;
	}
	
	public void setCurretActivity(Activity activity) {
		mRCKeyEventTranslator.setCurretActivity(activity);
		mRCMotionEventTranslator.setCurretActivity(activity);
	}
	
	/**
	 * devId comes from rc.mId before any check and is passed with every event, so rc must not be
	 * null.
	 */
	public void process(RemoteController rc, byte[] data) {
		int devId = rc.mId;
		
		if(MessageHelper.isCtlGamepadEvent(data)) {
			if(MessageHelper.isCtlGamepadKeyEvent(data)) {
				processGamepadKey(devId, MessageHelper.getCtlGPCode(data), MessageHelper.getCtlGPKeyAction(data));
			} else if(MessageHelper.isCtlGamepadStickEvent(data)) {
				// offset holds the stick's x then y displacement for the stick named by the
				// gamepad code.
				float[] offset = MessageHelper.getCtlGPStickOffset(data);
				processGamepadStick(devId, MessageHelper.getCtlGPCode(data), offset[0], offset[1]);
			}
		} else if(MessageHelper.isCtlTouchEvent(data)) {
			if(MessageHelper.isCtlTouchTapEvent(data)) {
				// v holds x, y and the touch action in that order.
				int[] v = MessageHelper.getCtlTouchTapPoint(data);
				processTouchTap(devId, v[0], v[1], v[2]);
			} else if(MessageHelper.isCtlTouchMultiEvent(data)) {
				// The multi-touch decode returns a jagged array: row 0 holds the action in its
				// first slot, and rows 1 to 3 hold pointer ids, x and y values matched by index.
				int[][] v = MessageHelper.getCtlTouchMultiPoint(data, rc.mId);
				processTouchMulti(devId, v[0][0], v[1], v[2], v[3]);
			}
		} else if(MessageHelper.isCtlMouseEvent(data)) {
			if(MessageHelper.isCtlMouseMoveEvent(data)) {
				int[] v = MessageHelper.getCtlMouseMoveOffset(data);
				processMouseMove(devId, v[0], v[1]);
			} else if(MessageHelper.isCtlMouseClickEvent(data)) {
				// v holds the mouse key, then the action, matching processMouseClick's parameters.
				int[] v = MessageHelper.getCtlMouseClick(data);
				processMouseClick(devId, v[0], v[1]);
			}
		}
	}
	
	public void processGamepadKey(final int devId, final int gpCode, final int action) {
		LogUtils.printSimpleLog(TAG, String.format("processGamepadKey: gpCode=%d, action=%d", gpCode, action));
		mRCKeyEventTranslator.translate(devId, gpCode, action);
	}
	
	public void processGamepadStick(final int devId, final int gpCode, final float xOffset, final float yOffset) {
		LogUtils.printSimpleLog(TAG, String.format("processGamepadStick: gpCode=%d, xOffset=%f, yOffset=%f", gpCode, xOffset, yOffset));
		mRCMotionEventTranslator.translateStick(devId, gpCode, xOffset, yOffset);
	}
	
	public void processTouchTap(final int devId, final int x, final int y, final int action) {
		LogUtils.printSimpleLog(TAG, String.format("processTouchTap: x=%d, y=%d, action=%d", x, y, action));
		mRCMotionEventTranslator.translateTouchTap(devId, x, y, action);
	}
	
	/**
	 * id, x and y are parallel arrays with one entry per pointer and are passed on unchanged.
	 */
	public void processTouchMulti(final int devId, final int action, final int[] id, final int[] x, final int[] y) {
		LogUtils.printSimpleLog(TAG, String.format("processTouchMulti: action=%d, id=%s, x=%s, y=%s", action, LogUtils.arrayToString(id), LogUtils.arrayToString(x), LogUtils.arrayToString(y)));
		mRCMotionEventTranslator.translateTouchMulti(devId, action, id, x, y);
	}
	
	public void processMouseMove(final int devId, final int xOffset, final int yOffset) {
		LogUtils.printSimpleLog(TAG, String.format("processMouseMove: xOffset=%d, yOffset=%d", xOffset, yOffset));
		mRCMotionEventTranslator.translateMouseMove(devId, xOffset, yOffset);
	}
	
	public void processMouseClick(final int devId, final int key, final int action) {
		LogUtils.printSimpleLog(TAG, String.format("processMouseClick: key=%d, action=%d", key, action));
		mRCMotionEventTranslator.translateMouseClick(devId, key, action);
	}
}

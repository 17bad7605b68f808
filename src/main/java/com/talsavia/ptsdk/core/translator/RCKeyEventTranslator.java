package com.talsavia.ptsdk.core.translator;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;
import com.talsavia.ptsdk.utils.LogUtils;

public class RCKeyEventTranslator extends BaseEventTranslator {
	
	private static final String TAG = "RCKeyEventTranslator";
	
	private EventMapper mEventMapper = EventMapper.getInstance();
	
	/**
	 * Translates a remote key through the current mapping configure (or passes
	 * it on as a key event when an emulator is used) and redispatches it.
	 * 
	 * @param deviceId
	 * @param keycode
	 * @param keyAction
	 * @return always true.
	 */
	public boolean translate(int deviceId, int keycode, int keyAction) {
		LogUtils.printSimpleLog(TAG, "Start to translate gpcode=" + keycode + ", event=" + keyAction);
		GrapeInputEvent mappingEvent;
		if (AppConfig.mEmuType == AppConfig.EMU_TYPE_NOEMU) {
			MappingConfig mappingConfig = mEventMapper.getMappingConfig(keycode);

			// The processor is shared per mapping configure, so its mapping and original event
			// must be set before doProcess reads them.
			if (mappingConfig != null) {
				mappingConfig.mBaseEventProcessor.mMapping = mappingConfig.mMappingParams;
				mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalKeyEvent(
						keycode, keyAction, SystemClock.uptimeMillis());
				mappingEvent = mappingConfig.mBaseEventProcessor.doProcess();
			}
			else {
				// Keys with no mapping configure are dropped, yet still reported as handled.
				return true;
			}
		}
		else {
			// With an emulator the raw key is rebuilt as a key event, which reaches the
			// emulator unless the menu is open.
			KeyEvent keyEvent = InputEventBuilder.createKeyEvent(deviceId, keycode, keyAction);
			mappingEvent = new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_KEY, null ,keyEvent);
		}
		redispatchEvent(mappingEvent);
		
		return true;
	}
}

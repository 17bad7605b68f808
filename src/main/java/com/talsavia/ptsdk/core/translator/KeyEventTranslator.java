package com.talsavia.ptsdk.core.translator;

import android.view.KeyEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;
import com.talsavia.ptsdk.core.device.GamepadDevice;
import com.talsavia.ptsdk.core.processor.FunctionProcessor;
import com.talsavia.ptsdk.utils.LogUtils;

/**
 * Turns gamepad and TV remote keys into what their mapping says, or hands gamepad keys to the
 * emulator.
 */
public class KeyEventTranslator extends BaseEventTranslator {
    private static final String TAG = "KeyEventTranslator";

    private EventMapper mEventMapper = EventMapper.getInstance();

    /**
     * Maps a supported gamepad's key to its standard code and runs that code's mapping. Key
     * repeats are dropped; false when the key has no code or no mapping.
     */
    public boolean translate(GamepadDevice dev, KeyEvent event) {
        int code = mInputDeviceManager.mapKeySmartly(event);
        LogUtils.printSimpleLog(TAG, "Gamepad key " + event.getKeyCode() + " -> " + code + ", action=" + event.getAction());
        if (code <= 0) {
            return false;
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }
        if (AppConfig.mEmuType != AppConfig.EMU_TYPE_NOEMU) {
            // a key event, for the emulator
            return redispatchEvent(new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_KEY, null,
                    InputEventBuilder.createKeyEvent(dev.mId, code, event.getAction())));
        }
        return translateCode(code, event);
    }

    private boolean translateCode(int code, KeyEvent event) {
        MappingConfig mappingConfig = mEventMapper.getMappingConfig(code);
        if (mappingConfig == null) {
            return false;
        }
        mappingConfig.mBaseEventProcessor.mMapping = mappingConfig.mMappingParams;
        mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalKeyEvent(
                code, event.getAction(), event.getEventTime());
        redispatchEvent(mappingConfig.mBaseEventProcessor.doProcess());
        return true;
    }

    /**
     * The centre key: held past FunctionProcessor.LONG_CLICK_TIME_MS it opens the menu, a
     * shorter press is sent on as a select. The centre keys sent on are not taken again.
     */
    public boolean handleGlobalKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }
        FunctionProcessor functionProcessor = FunctionProcessor.getInstance();
        if (functionProcessor.mResentCenterKeys > 0) {
            functionProcessor.mResentCenterKeys--;
            return false;
        }
        if (event.getRepeatCount() == 0) {
            functionProcessor.showMenuPublic(event.getAction());
        }
        return true;
    }

    /**
     * Volume, home, power, back and the like, which are left to the system.
     */
    public boolean isSystemKey(KeyEvent event) {
        return event.isSystem();
    }

    /**
     * A TV remote key through the mapping (rc:2); false when nothing maps it.
     */
    public boolean translateRemoteControllerEvent(KeyEvent event) {
        int code = GrapeCode.getGPCodeByKeycode(event.getKeyCode());
        if (code <= 0) {
            return false;
        }
        if (event.getRepeatCount() > 0) {
            return true;
        }
        return translateCode(code, event);
    }
}

package com.talsavia.ptsdk.core.translator;

import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.MappingConfig;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;
import com.talsavia.ptsdk.core.common.MouseData;
import com.talsavia.ptsdk.core.device.GamepadDevice;
import com.talsavia.ptsdk.core.processor.MouseProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a gamepad's sticks, hat and triggers into what their mapping says, or hands the left stick
 * to the emulator.
 */
public class MotionEventTranslator extends BaseEventTranslator {
    private static final String TAG = "MotionEventTranslator";

    private EventMapper mEventMapper = EventMapper.getInstance();

    public void setMouseData(MouseData pData) {
        MouseProcessor.getInstance().setMouseData(pData);
    }

    /**
     * Reads each standard axis through the device's axis map; the two axes GrapeCode pairs under
     * one code are its x and y. A device whose config flag says so has its mouse stick reversed.
     */
    public boolean translate(GamepadDevice dev, MotionEvent event) {
        Map<Integer, float[]> sticks = new LinkedHashMap<Integer, float[]>();
        for (int[] axisCode : GrapeCode.AXIS_GPCODE_TABLE) {
            float[] xy = sticks.get(axisCode[1]);
            if (xy == null) {
                // x, y and how many of them were read
                xy = new float[3];
                sticks.put(axisCode[1], xy);
            }
            Integer deviceAxis = dev.mAxisMap.get(axisCode[0]);
            if (deviceAxis != null) {
                xy[(int) xy[2]] = event.getAxisValue(deviceAxis);
            }
            xy[2]++;
        }

        if (AppConfig.mEmuType != AppConfig.EMU_TYPE_NOEMU) {
            float[] xy = sticks.get(GrapeCode.GPCODE_AXIS_XY);
            return redispatchEvent(new GrapeInputEvent(GrapeInputEvent.EVENT_TYPE_MOTION,
                    InputEventBuilder.createGenericMotionEvent(dev.mId, xy[0], xy[1]), null));
        }

        boolean reverse = (dev.mConfigFlag >> GamepadDevice.CFG_FLAG_MOUSE_REVERSE_SHIFT & 1) == 1;
        for (Map.Entry<Integer, float[]> stick : sticks.entrySet()) {
            MappingConfig mappingConfig = mEventMapper.getMappingConfig(stick.getKey());
            if (mappingConfig == null) {
                continue;
            }
            float[] xy = stick.getValue();
            if (reverse && mappingConfig.mBaseEventProcessor == MouseProcessor.getInstance()) {
                xy[0] = -xy[0];
                xy[1] = -xy[1];
            }
            mappingConfig.mBaseEventProcessor.mMapping = mappingConfig.mMappingParams;
            mappingConfig.mBaseEventProcessor.mOriginalEvent = GrapeOriginalEvent.createOriginalMotionEvent(
                    GrapeOriginalEvent.TYPE_MOTION, event.getEventTime(), xy[0], xy[1]);
            redispatchEvent(mappingConfig.mBaseEventProcessor.doProcess());
        }
        return true;
    }
}

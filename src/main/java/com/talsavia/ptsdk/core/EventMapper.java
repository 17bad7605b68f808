package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.common.GrapeCode;
import com.talsavia.ptsdk.core.processor.BaseEventProcessor;
import com.talsavia.ptsdk.core.processor.FunctionProcessor;
import com.talsavia.ptsdk.core.processor.MouseProcessor;
import com.talsavia.ptsdk.core.processor.StickProcessor;
import com.talsavia.ptsdk.core.processor.TouchProcessor;
import com.talsavia.ptsdk.utils.LogUtils;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the mapping table read from k.b: records of big-endian shorts, each a count N and then N
 * values (source code, processor id, the processor's parameters).
 */
public class EventMapper {
    private static final String TAG = "EventMapper";

    public static final int MAPPING_MODE_NORMAL = 1;
    public static final int MAPPING_MODE_MENU = 2;

    private static EventMapper mInstance;

    private HashMap<Integer, ArrayList<MappingConfig>> mMappingTable = new HashMap<Integer, ArrayList<MappingConfig>>();
    private int mMappingMode = MAPPING_MODE_NORMAL;
    private int mRightStickConfigMode = 0;

    private EventMapper() {
        generateMappintTable();
    }

    public static EventMapper getInstance() {
        if (mInstance == null) {
            mInstance = new EventMapper();
        }
        return mInstance;
    }

    /**
     * Reads k.b again, a downloaded layout before the asset. The first table starts a stick that
     * has a mouse record in mouse mode, unless the config turned the mouse off.
     */
    public synchronized void generateMappintTable() {
        HashMap<Integer, ArrayList<MappingConfig>> table = new HashMap<Integer, ArrayList<MappingConfig>>();
        int rightStickMode = 0;
        InputStream in = ResourceUtils.getResourceStream(GlobalData.mCurActivity, GlobalData.ReourceFile.MAPPING);
        if (in == null) {
            LogUtils.printErrorLog(TAG, "No mapping table");
        } else {
            DataInputStream dis = new DataInputStream(in);
            try {
                while (true) {
                    int count = dis.readShort();
                    short[] params = new short[count];
                    for (int i = 0; i < count; i++) {
                        params[i] = dis.readShort();
                    }
                    BaseEventProcessor processor = count > 1 ? getProcessor(params[1]) : null;
                    if (processor == null) {
                        LogUtils.printWarningLog(TAG, "Record without a known processor skipped");
                        continue;
                    }
                    if (processor == MouseProcessor.getInstance() && AppConfig.mMouseEnabled) {
                        rightStickMode = 1;
                    }
                    ArrayList<MappingConfig> configs = table.get((int) params[0]);
                    if (configs == null) {
                        configs = new ArrayList<MappingConfig>();
                        table.put((int) params[0], configs);
                    }
                    configs.add(new MappingConfig(params, processor));
                }
            } catch (EOFException e) {
                // end of the table
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mMappingTable.isEmpty()) {
            mRightStickConfigMode = rightStickMode;
        }
        mMappingTable = table;
        LogUtils.printSimpleLog(TAG, "Mapping table: " + table.size() + " codes");
    }

    private BaseEventProcessor getProcessor(int processorId) {
        switch (processorId) {
            case GrapeCode.PROCESSOR_ID_MOUSE:
                return MouseProcessor.getInstance();
            case GrapeCode.PROCESSOR_ID_TOUCH:
                return TouchProcessor.getInstance();
            case GrapeCode.PROCESSOR_ID_STICK:
                return StickProcessor.getInstance();
            case GrapeCode.PROCESSOR_ID_FUNCTION:
                return FunctionProcessor.getInstance();
            default:
                return null;
        }
    }

    /**
     * The record for code in normal mode, null in the menu's mode or when none maps it. A code
     * with a mouse and a stick record gives the one its right stick mode chooses.
     */
    public MappingConfig getMappingConfig(int code) {
        if (mMappingMode != MAPPING_MODE_NORMAL) {
            return null;
        }
        ArrayList<MappingConfig> configs = mMappingTable.get(code);
        if (configs == null) {
            return null;
        }
        for (MappingConfig config : configs) {
            boolean isMouse = config.mBaseEventProcessor == MouseProcessor.getInstance();
            if ((configs.size() == 1 && !isMouse) || isMouse == (mRightStickConfigMode == 1)) {
                return config;
            }
        }
        return null;
    }

    /**
     * All records of the current table, for the key-tip overlay.
     */
    public ArrayList<MappingConfig> getMappingConfigs() {
        ArrayList<MappingConfig> all = new ArrayList<MappingConfig>();
        for (ArrayList<MappingConfig> configs : mMappingTable.values()) {
            all.addAll(configs);
        }
        return all;
    }

    public void setMappingMode(int mode) {
        LogUtils.printSimpleLog(TAG, "Mapping mode: " + mode);
        mMappingMode = mode;
    }

    /**
     * 1 when the stick's mouse record is in force, 0 when its stick record is.
     */
    public int getRightStickConfigMode() {
        return mRightStickConfigMode;
    }

    public void changeRightStickConfig(boolean toMouse) {
        mRightStickConfigMode = toMouse ? 1 : 0;
    }
}

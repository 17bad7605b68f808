/*
 * Wraps an Android input device as a gamepad record carrying its name, id, hardware id, key,
 * scan-code and axis maps, and configuration flags. Static helpers look up the platform
 * InputDevice by id to test whether it is a gamepad and whether its name marks it as an Xbox pad.
 */
package com.talsavia.ptsdk.core.device;

import android.annotation.SuppressLint;
import android.view.InputDevice;

import java.util.HashMap;

/**
 * 这个类是把安卓系统中的InputDevice包装为游戏手柄设备
 *
 */
public class GamepadDevice extends PTInputDevice {
    public static final String TAG = "GamepadDevice";

    public HashMap<Integer, Integer> mKeyMap;
    public HashMap<Integer, Integer> mScanCodeKeyMap;
    public HashMap<Integer, Integer> mAxisMap;
    public String mHardwareId;           // 硬件Id

    public int mConfigFlag;

    public static int CFG_FLAG_MOUSE_REVERSE_SHIFT = 0;

    public String mDeviceFileName;  // 设备节点名称

    public GamepadDevice(String opt_name, int opt_id, String opt_hwid, HashMap<Integer, Integer> opt_KeyMap, HashMap<Integer, Integer> opt_scanCodeKeyMap, HashMap<Integer, Integer> opt_AxisMap, int opt_cfg) {
        // 设备类型: 游戏手柄
        mType = TYPE_GAMEPAD;

        mName = opt_name;
        mId = opt_id;
        mHardwareId = opt_hwid;

        // The maps are stored by reference, so later changes made through the caller's maps show
        // up here.
        mKeyMap = opt_KeyMap;
        mScanCodeKeyMap = opt_scanCodeKeyMap;
        mAxisMap = opt_AxisMap;
        mConfigFlag = opt_cfg;
    }

    @SuppressLint("NewApi")
    public static boolean isGamepad(int id) {
        InputDevice inputDevice = InputDevice.getDevice(id);

        // The masked value equals SOURCE_GAMEPAD only when all of its bits are set. An unknown id
        // yields null and so false.
        return (inputDevice != null && (inputDevice.getSources() & InputDevice.SOURCE_GAMEPAD) >= InputDevice.SOURCE_GAMEPAD);
    }

    @SuppressLint("NewApi")
    public static boolean isXBoxGamepad(int id) {
        InputDevice inputDevice = InputDevice.getDevice(id);
        if (inputDevice == null) {
            return false;
        }
        // Lowercasing makes the match case-insensitive; for example, "My XBOX Pad" matches "xbox".
        String gamepad_name = inputDevice.getName().toLowerCase();

        return (isGamepad(id) && (gamepad_name.indexOf("xbox") != -1 || gamepad_name.indexOf("x-box") != -1));
    }
}

/*
 * Defines the SDK's own input codes for gamepad keys, axes, mouse buttons, event actions and
 * processor ids. It also holds lookup tables that translate between Linux scan codes, Android axis
 * numbers, Android key codes and these codes. Each lookup walks its table in order and returns the
 * other column of the first matching row. When no row matches it returns -1, so callers must treat
 * -1 as unmapped. A raw axis scan code is translated in two steps: getStradardAxisCodeByScanCode,
 * then getGPCodeFromAxisCode.
 */
package com.talsavia.ptsdk.core.common;

import android.view.KeyEvent;

/**
 * 游戏手柄键位码, 中间层自定义的按键编码
 */
public class GrapeCode {

    // 用于中间层通知其他模块进行某种处理
    public static final int PROCESSOR_ID_MOUSE = 1;
    public static final int PROCESSOR_ID_KEY = 2;
    public static final int PROCESSOR_ID_TOUCH = 3;
    public static final int PROCESSOR_ID_STICK = 4;
    public static final int PROCESSOR_ID_SWIPE = 5;
    public static final int PROCESSOR_ID_PAN = 6;
    public static final int PROCESSOR_ID_DRAG = 7;
    public static final int PROCESSOR_ID_ROTATE = 8;


    /**
     * 用于功能处理
     */
    public static final int PROCESSOR_ID_FUNCTION = 20;

    public static final int PROCESSOR_ID_ORIGINAL = 21;

    /**
     * 按键动作
     */
    public static final int GPACTION_DOWN = 0;
    public static final int GPACTION_UP = 1;
    public static final int GPACTION_MOVE = 2;

    // 鼠标按键
    public static final int GPCODE_KEY_MOUSE_LEFT = 250;
    public static final int GPCODE_KEY_MOUSE_RIGHT = 251;

    // 键盘
    public static final int GPCODE_KEY_HOME = 3;
    public static final int GPCODE_KEY_BACK = 4;
    public static final int GPCODE_KEY_DPAD_UP = 19;
    public static final int GPCODE_KEY_DPAD_DOWN = 20;
    public static final int GPCODE_KEY_DPAD_LEFT = 21;
    public static final int GPCODE_KEY_DPAD_RIGHT = 22;
    public static final int GPCODE_KEY_A = 96;
    public static final int GPCODE_KEY_B = 97;
    public static final int GPCODE_KEY_X = 99;
    public static final int GPCODE_KEY_Y = 100;
    public static final int GPCODE_KEY_L1 = 102;
    public static final int GPCODE_KEY_R1 = 103;
    public static final int GPCODE_KEY_THUMBL = 106;
    public static final int GPCODE_KEY_THUMBR = 107;
    public static final int GPCODE_KEY_START = 108;


    // 摇杆, 拓展按键
    public static final int GPCODE_AXIS_XY = 241;
    public static final int GPCODE_AXIS_HATXY = 240;
    public static final int GPCODE_AXIS_RXY = 245;
    public static final int GPCODE_AXIS_ZR = 242;
    public static final int GPCODE_AXIS_LTRIGGER = 243;
    public static final int GPCODE_AXIS_RTRIGGER = 244;

    /**
     * 标准(XBox) Linux 键盘按键
     */
    public static final int[][] XBOX_STANDARD_KL_KEY_CONFIG = {
            {304, GPCODE_KEY_A}, {305, GPCODE_KEY_B}, {307, GPCODE_KEY_X}, {308, GPCODE_KEY_Y},
            {310, GPCODE_KEY_L1}, {311, GPCODE_KEY_R1}, {314, GPCODE_KEY_BACK}, {315, GPCODE_KEY_START},
            {316, GPCODE_KEY_HOME}, {317, GPCODE_KEY_THUMBL}, {318, GPCODE_KEY_THUMBR}
    };
    /**
     * 标准(XBox) Linux 摇杆扫描码与安卓摇杆编号的对应
     */
    public static final int[][] XBOX_STANDARD_KL_AXIS_CONFIG = {
            {0, 0}, {1, 1}, {3, 11}, {4, 14}, {2, 17},
            {5, 18}, {16, 15}, {17, 16}
    };

    /**
     * 摇杆编号相关联的键码
     */
    public static final int[][] AXIS_GPCODE_TABLE = {
            {0, GPCODE_AXIS_XY}, {1, GPCODE_AXIS_XY}, {11, GPCODE_AXIS_ZR}, {14, GPCODE_AXIS_ZR},
            {17, GPCODE_AXIS_LTRIGGER}, {18, GPCODE_AXIS_RTRIGGER}, {15, GPCODE_AXIS_HATXY}, {16, GPCODE_AXIS_HATXY},
            {12, GPCODE_AXIS_RXY}, {13, GPCODE_AXIS_RXY}
    };

    /**
     * 手柄按键编码与安卓键码对照表
     */
    public static final int[][] GPCODE_KEYCODE_TABLE = {
            {GPCODE_KEY_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP}, {GPCODE_KEY_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN},
            {GPCODE_KEY_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT}, {GPCODE_KEY_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT},
            {GPCODE_KEY_A, KeyEvent.KEYCODE_BUTTON_A}, {GPCODE_KEY_B, KeyEvent.KEYCODE_BUTTON_B},
            {GPCODE_KEY_X, KeyEvent.KEYCODE_BUTTON_X}, {GPCODE_KEY_Y, KeyEvent.KEYCODE_BUTTON_Y},
            {GPCODE_KEY_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBL}, {GPCODE_KEY_THUMBR, KeyEvent.KEYCODE_BUTTON_THUMBR},
            {GPCODE_KEY_START, KeyEvent.KEYCODE_BUTTON_START}, {GPCODE_KEY_BACK, KeyEvent.KEYCODE_BACK},
            {GPCODE_KEY_HOME, KeyEvent.KEYCODE_HOME},
    };


    /**
     * 根据摇杆按键编号获取对应的GPCODE
     *
     * @param axiscode 摇杆编号
     */
    public static int getGPCodeFromAxisCode(int axiscode) {
        // Both 0 and 1 map to GPCODE_AXIS_XY, so the result does not tell which axis of the pair
        // moved. Axis 12 or 13 gives GPCODE_AXIS_RXY, and any number not listed gives -1.
        for (int[] i : AXIS_GPCODE_TABLE) {
            if (i[0] == axiscode) {
                return i[1];
            }
        }

        return -1;
    }

    public static int getMotionCodeByScanCode() {

        return 0;
    }

    /**
     * 根据标准输入扫描码找对应的标准的键盘按键编码
     */
    public static int getStradardKeyCodeByScanCode(int scancode) {
        // Example: scan code 304 matches the first row and returns GPCODE_KEY_A (96). Scan code
        // 306 appears in no row, so the result is -1.
        for (int[] keyscan : XBOX_STANDARD_KL_KEY_CONFIG) {
            if (keyscan[0] == scancode) {
                return keyscan[1];
            }
        }

        return -1;
    }

    /**
     * 根据标准按键代码找出对应的Gamepad扫描码
     */
    public static int getStradardScanCodeByKeyCode(int keycode) {
        // Searches the second column instead. Every key code and every scan code appears only once
        // in the table, so this round-trips with getStradardKeyCodeByScanCode; for example,
        // GPCODE_KEY_L1 gives 310, and 310 gives GPCODE_KEY_L1 back.
        for (int[] keyscan : XBOX_STANDARD_KL_KEY_CONFIG) {
            if (keyscan[1] == keycode) {
                return keyscan[0];
            }
        }

        return -1;
    }

    /**
     * 根据标准输入扫描码找对应的标准的摇杆编码
     */
    public static int getStradardAxisCodeByScanCode(int scancode) {
        // Example chain: scan code 3 gives axis 11 here, and getGPCodeFromAxisCode(11) then gives
        // GPCODE_AXIS_ZR (242). Scan code 16 gives 15, which maps to GPCODE_AXIS_HATXY.
        for (int[] axisscan : XBOX_STANDARD_KL_AXIS_CONFIG) {
            if (axisscan[0] == scancode) {
                return axisscan[1];
            }
        }

        return -1;
    }

    /**
     * Matches on the Android key code column and returns the SDK code. Keys with no row, including
     * KEYCODE_BUTTON_L1 and KEYCODE_BUTTON_R1, give -1.
     */
    public static int getGPCodeByKeycode(int keycode) {
        for (int[] codes : GPCODE_KEYCODE_TABLE) {
            if (codes[1] == keycode) {
                return codes[0];
            }
        }

        return -1;
    }
}

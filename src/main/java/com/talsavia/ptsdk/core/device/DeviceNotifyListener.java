package com.talsavia.ptsdk.core.device;

import com.talsavia.ptsdk.control.GrapeMenueControler;
import com.talsavia.ptsdk.core.common.GlobalData;

/**
 * Tells the menu controller the gamepad count after a plug or an unplug, while a game activity
 * is resumed.
 */
public class DeviceNotifyListener implements InputDeviceManager.InputDeviceListener {
    public static final int MAGIC_KEY = 2990;

    @Override
    public int magicKey() {
        return MAGIC_KEY;
    }

    @Override
    public void onInputDeviceAdded() {
        GlobalData.mGrapeMenuControler.dealOperation(GrapeMenueControler.OP_GAMEPAD_ADDED,
                InputDeviceManager.getInstance().getGamepadCount());
    }

    @Override
    public void onInputDeviceRemoved() {
        GlobalData.mGrapeMenuControler.dealOperation(GrapeMenueControler.OP_GAMEPAD_REMOVED,
                InputDeviceManager.getInstance().getGamepadCount());
    }
}

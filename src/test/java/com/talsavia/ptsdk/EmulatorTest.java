/*
 * Drives the SDK's emulator path with the emulator type set to XEMU and checks the lines that the
 * native core appends to the log file named by PTSDK_EMU_LOG. Gamepad keys and sticks from the
 * game activity, and from a phone connected over the socket helpers of PhoneTest, must arrive as
 * peInjectKey and peInjectMotion lines and not as keys or touches in the game. Function keys must
 * open the quit dialog or the menu. coreCalls rereads the whole log on each call, so assertions
 * index into it by call order.
 */
package com.talsavia.ptsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.FileObserver;
import android.view.KeyEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.remote.MessageHelper;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * In an emulator build, input reaches the emulator's native core, played by the stand-in
 * library of stubs/emucore, which writes each call it gets to a log.
 */
public class EmulatorTest extends HostTest {
    /**
     * Device id given both to the plugged gamepad and to the events built for it; the core log
     * repeats it, as in peSetGamepadStat 7.
     */
    private static final int PAD = 7;
    /**
     * The path comes from the environment; if PTSDK_EMU_LOG is unset, getenv returns null and the
     * File constructor throws a NullPointerException, so the class cannot be instantiated and no
     * test runs.
     */
    private final File mCoreLog = new File(System.getenv("PTSDK_EMU_LOG"));

    /**
     * Returns every line written so far, or an empty list while the file does not exist, as right
     * after the delete at the start of a test. The IOException is rethrown unchecked so the method
     * can be called inside waitFor lambdas.
     */
    private List<String> coreCalls() {
        try {
            return mCoreLog.exists() ? Files.readAllLines(mCoreLog.toPath()) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void gamepadAndPhoneInputReachTheEmulatorCore() throws Exception {
        // Drops calls left by earlier tests so that get(0) below is this test's first core call.
        mCoreLog.delete();
        // what AppConfig sets for a package under com.talsavia.emu2
        AppConfig.mEmuType = AppConfig.EMU_TYPE_XEMU;
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        PEInterface emulator = PEInterface.getInstance();
        // Device watching must start before the plug event below, or the core would never get the
        // peSetGamepadStat line that the next assert expects.
        emulator.startListenDeviceStat();

        plugGamepad(PAD);
        // Reports a new event7 node the way the file observer would; this event, not the plug
        // alone, is what the test expects to make the core learn of pad 7.
        InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
        assertEquals("peSetGamepadStat 7", coreCalls().get(0));
        // Scan code 304 maps to 96, the value the pkl written by plugGamepad pairs with 304, so
        // mapKey follows that file.
        assertEquals(96, emulator.mapKey(PAD, 304, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(emulator.isSupportedGamepad(PAD));

        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304));
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0.5f, -0.25f, 0, 0));
        // The key line reads device, mapped code and action, where ACTION_DOWN is 0; the motion
        // line carries code 241, then the left stick's x and y with two decimals (0.5 becomes
        // 0.50).
        assertEquals("peInjectKey 7 96 0", coreCalls().get(1));
        assertEquals("peInjectMotion 7 241 0.50 -0.25", coreCalls().get(2));
        // In emulator mode the core takes the events, so the game itself records neither a key nor
        // a touch.
        assertTrue(game.mKeys.isEmpty() && game.mTouches.isEmpty());

        Socket phone = PhoneTest.connect();
        // The phone shows up in the core as a gamepad with id -1; the line appears asynchronously,
        // hence waitFor.
        waitFor(() -> coreCalls().contains("peSetGamepadStat 7 -1"));
        // Phone messages carry already mapped codes: 97 with action 1 (ACTION_UP) arrives
        // unchanged under id -1.
        PhoneTest.send(phone, MessageHelper.createGamepadKeyEvent(97, 1));
        PhoneTest.send(phone, MessageHelper.createGamepadStickEvent(241, 0.75f, 0));
        // The test waits for the later motion line and then expects the earlier key line to be
        // present as well.
        waitFor(() -> coreCalls().contains("peInjectMotion -1 241 0.75 0.00"));
        assertTrue(coreCalls().contains("peInjectKey -1 97 1"));

        // The ROM path reaches the core unchanged before setRomFile returns, as the immediate
        // assert requires.
        emulator.setRomFile("/sdcard/roms/game.zip");
        assertTrue(coreCalls().contains("peSetRomFile /sdcard/roms/game.zip"));
    }


    @Test
    public void backAsksToQuitAndStartOpensTheMenu() throws Exception {
        AppConfig.mEmuType = AppConfig.EMU_TYPE_XEMU;
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        PEInterface emulator = PEInterface.getInstance();

        // A back key down goes through onFuncKeyPressed to a quit confirmation dialog that shows
        // only once the looper runs, hence the wait.
        emulator.onFuncKeyPressed(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is checked by its label and clicked; it must dismiss the dialog
        // without killing the process, which Robolectric's ShadowProcess records instead of ending
        // the JVM.
        assertEquals("否", quit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !quit.isShowing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        emulator.onFuncKeyPressed(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        // Waiting for a latest dialog other than the dismissed one proves the second back press
        // built a new dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != quit);
        // The positive button confirms quitting, after which the process must be recorded as
        // killed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));

        // START opens the in-game menu before onFuncKeyPressed returns, checked through the menu
        // controller kept in GlobalData.
        emulator.onFuncKeyPressed(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN);
        assertTrue(GlobalData.mGrapeMenuControler.getMenuStatus());
    }
}

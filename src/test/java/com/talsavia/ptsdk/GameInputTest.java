/*
 * Runs the example game activity with a gamepad plugged as id 7 and checks how its input reaches
 * the game. Keys and the left stick become touches recorded in mTouches, the right stick drives a
 * cursor that a key clicks under, TV remote keys follow AppConfig.mRemoteControllerType, and a hot
 * plug rescans devices and reloads the key layout. Most tests plug the pad before building the
 * activity so it exists when setup runs. Points such as (400, 600) for A and (300, 800) for the
 * left stick centre are those the tests expect for this pad.
 */
package com.talsavia.ptsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;

import android.os.FileObserver;
import android.view.InputDevice;
import android.view.KeyCharacterMap;

import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.core.device.MouseController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A gamepad and a TV remote in the example game: its lifecycle, keys, sticks, the mouse, remote
 * keys and plugs.
 */
public class GameInputTest extends HostTest {
    /**
     * Device id shared by the plugged pad and every event built for it.
     */
    private static final int PAD = 7;

    /**
     * Plugs the pad before the activity is built and set up, so it is already present when setup
     * runs.
     */
    private ExampleGameActivity startGame() throws Exception {
        plugGamepad(PAD);
        return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }


    @Test
    public void aMappedKeyTapsItsPointInTheGame() throws Exception {
        ExampleGameActivity game = startGame();
        // A down and up of A, scan code 304, must become a touch down and up at the same point,
        // with no key event reaching the game.
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304));
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 304));

        assertEquals(2, game.mTouches.size());
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 400, 600);
        assertTouch(game.mTouches.get(1), MotionEvent.ACTION_UP, 400, 600);
        assertTrue(game.mKeys.isEmpty());
    }

    @Test
    public void withTouch1TheTapGoesThroughTheInjector() throws Exception {
        ExampleGameActivity game = startGame();
        // The app type is changed after setup; the tap then arrives asynchronously, hence waitFor
        // on two touches instead of a direct size check.
        AppConfig.mAppType = AppConfig.APP_TYPE_MOUSE_INVALID;
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304));
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 304));
        waitFor(() -> game.mTouches.size() == 2);
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 400, 600);
    }

    /**
     * Sends a down and then an up of the same key from the pad.
     */
    private static void press(ExampleGameActivity game, int keyCode, int scanCode) {
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_DOWN, keyCode, scanCode));
        game.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_UP, keyCode, scanCode));
    }

    /**
     * Copies the touches with one masked action, in recorded order.
     */
    private static List<MotionEvent> touches(ExampleGameActivity game, int action) {
        List<MotionEvent> found = new ArrayList<MotionEvent>();
        // Iterates under the list's monitor, so it stays consistent with any writer that
        // synchronizes on the same list.
        synchronized (game.mTouches) {
            for (MotionEvent touch : game.mTouches) {
                if (touch.getActionMasked() == action) {
                    found.add(touch);
                }
            }
        }
        return found;
    }

    @Test
    public void theGamesLifecycleReachesGrapeManager() throws Exception {
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        GrapeManager grapeManager = GrapeManager.getInstance();
        // Setup must register the activity in GlobalData, create the menu controller and enable
        // the mouse.
        assertSame(controller.get(), GlobalData.mCurActivity);
        assertNotNull(GlobalData.mGrapeMenuControler);
        assertTrue(grapeManager.isMouseEnabled());
        // Connecting to port 18899 throws unless something listens there after setup, so this line
        // fails the test if no server was started.
        new Socket("127.0.0.1", 18899).close();

        // Pausing disables the mouse and resuming enables it again, so the mouse state follows the
        // activity lifecycle.
        controller.pause();
        assertFalse(grapeManager.isMouseEnabled());
        controller.resume();
        assertTrue(grapeManager.isMouseEnabled());
    }

    @Test
    public void theLeftStickDragsATouchAroundItsCentre() throws Exception {
        ExampleGameActivity game = startGame();
        // Worked numbers: x 0.5 presses at the stick centre (300, 800); (0.5, -0.4) moves to (375,
        // 740), an offset of 75 and -60, i.e. 150 px per unit on both axes; x 0.1 is expected to
        // count as released and lifts at the centre.
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0.5f, 0, 0, 0));
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0.5f, -0.4f, 0, 0));
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0.1f, 0, 0, 0));

        assertEquals(3, game.mTouches.size());
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 300, 800);
        assertTouch(game.mTouches.get(1), MotionEvent.ACTION_MOVE, 375, 740);
        assertTouch(game.mTouches.get(2), MotionEvent.ACTION_UP, 300, 800);
    }

    @Test
    public void theRightStickMovesTheCursorThatTheClickKeyTapsUnder() throws Exception {
        ExampleGameActivity game = startGame();
        MouseController mouse = GrapeManager.getInstance().mMouseController;
        // Full right deflection shows the cursor and moves it while held; the 300 ms wait lets it
        // travel before the stick returns to rest.
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0, 0, 1, 0));
        waitFor(mouse::isShowing);
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0, 0, 0, 0));

        // X, scan 307, clicks under the cursor, which must have moved more than 100 px right of x
        // 960 while y stays at 540.
        press(game, KeyEvent.KEYCODE_BUTTON_X, 307);
        waitFor(() -> touches(game, MotionEvent.ACTION_DOWN).size() == 1);
        MotionEvent tap = touches(game, MotionEvent.ACTION_DOWN).get(0);
        assertTrue(tap.getX() > 960 + 100);
        assertEquals(540, tap.getY(), 0.5f);

        // idle for 4 s, the cursor hides
        waitFor(() -> !mouse.isShowing());

        // the mouse switch: the right stick becomes a stick
        press(game, KeyEvent.KEYCODE_BUTTON_THUMBR, 318);
        // THUMBR toggles the mouse: after the first press the toast reports it off and the right
        // stick acts as a stick whose centre is (1500, 800); the second press turns it on again.
        assertEquals("*** 鼠标已禁用 ***", ShadowToast.getTextOfLatestToast());
        game.mTouches.clear();
        game.dispatchGenericMotionEvent(gamepadSticks(PAD, 0, 0, 0.5f, 0));
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 1500, 800);
        press(game, KeyEvent.KEYCODE_BUTTON_THUMBR, 318);
        assertEquals("*** 鼠标已启用 ***", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Uses device id VIRTUAL_KEYBOARD and keyboard plus dpad sources, so the event looks like a
     * remote rather than pad 7.
     */
    private static KeyEvent remote(int action, int keyCode) {
        return new KeyEvent(0, 0, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
    }

    private static void pressRemote(ExampleGameActivity game, int keyCode) {
        game.dispatchKeyEvent(remote(KeyEvent.ACTION_DOWN, keyCode));
        game.dispatchKeyEvent(remote(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void tvRemoteKeysFollowTheRcSetting() throws Exception {
        ExampleGameActivity game = startGame();
        // With remote support off, a dpad key is swallowed but a volume key still reaches the game
        // as a down and an up.
        AppConfig.mRemoteControllerType = AppConfig.RC_TYPE_NON_SUPPORT;
        pressRemote(game, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(game.mKeys.isEmpty());
        pressRemote(game, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(2, game.mKeys.size());

        // Original support passes dpad keys through: entries 2 and 3 are the down and up of
        // DPAD_LEFT, after the two volume events.
        AppConfig.mRemoteControllerType = AppConfig.RC_TYPE_ORIGINAL_SUPPORT;
        pressRemote(game, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, game.mKeys.get(3).getKeyCode());

        // Simulated support leaves the key count at 4, so DPAD_UP is not passed as a key but
        // turned into a touch at (960, 100).
        AppConfig.mRemoteControllerType = AppConfig.RC_TYPE_SIMULATE_SUPPORT;
        pressRemote(game, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(4, game.mKeys.size());
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 960, 100);

        // a short centre press reaches the game once as a select, a long one opens the menu
        pressRemote(game, KeyEvent.KEYCODE_DPAD_CENTER);
        // The short centre press shows up as down and up at entries 4 and 5 only after looper time
        // passes, hence the wait.
        waitFor(() -> game.mKeys.size() == 6);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, game.mKeys.get(4).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, game.mKeys.get(4).getAction());
        assertEquals(KeyEvent.ACTION_UP, game.mKeys.get(5).getAction());
        // A centre press held while the looper runs opens the menu instead, and its release adds
        // no key, so the count stays 6.
        game.dispatchKeyEvent(remote(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        waitFor(() -> GlobalData.mGrapeMenuControler.getMenuStatus());
        game.dispatchKeyEvent(remote(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(6, game.mKeys.size());
    }

    @Test
    public void aPlugRescansTellsTheMenuAndRegeneratesTheMapping() throws Exception {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // No pad is plugged yet, so the manager starts from zero gamepads.
        assertEquals(0, InputDeviceManager.getInstance().getGamepadCount());
        // a downloaded layout where A taps (100, 200)
        File layout = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "ptsdk/k.b");
        layout.getParentFile().mkdirs();
        Files.write(layout.toPath(), new byte[] { 0, 4, 0, 96, 0, 3, 0, 100, 0, (byte) 200 });

        plugGamepad(PAD);
        // The CREATE event makes the manager rescan and count the pad before onEvent returns; the
        // toast with the new count comes later, hence waitFor.
        InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
        assertEquals(1, InputDeviceManager.getInstance().getGamepadCount());
        waitFor(() -> "手柄已连接, 当前手柄数: 1".equals(ShadowToast.getTextOfLatestToast()));

        // A now taps the layout's point rather than the (400, 600) that the other tests expect.
        press(game, KeyEvent.KEYCODE_BUTTON_A, 304);
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 100, 200);
    }
}

/*
 * Checks the menu window the SDK adds over the example game, together with key tips, exiting and
 * screen capture. Windows are found through Robolectric's window manager by a text they show.
 * openMenu presses START on pad 7 and waits until the menu controller in GlobalData reports the
 * menu open; menu keys are then dispatched straight to the menu's view. Exiting is observed
 * through a security manager that turns System.exit into an exception.
 */
package com.talsavia.ptsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.screenshot.MainActivity;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;
import com.talsavia.ptsdk.stubs.StubGL10;
import com.talsavia.ptsdk.utils.GLScreenShot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/**
 * The in-game menu, the key tips, exit, and screenshots.
 */
public class GameMenuTest extends HostTest {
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

    private static void pad(ExampleGameActivity game, int action, int keyCode, int scanCode) {
        game.dispatchKeyEvent(gamepadKey(PAD, action, keyCode, scanCode));
    }

    /**
     * The window over the game whose texts contain text, or null.
     */
    private static View window(ExampleGameActivity game, String text) {
        // Walks every view the shadow window manager has added and returns the first one still
        // attached, so a removed window yields null even if the manager still lists it.
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindowManager())).getViews()) {
            if (view.isAttachedToWindow() && texts(view).contains(text)) {
                return view;
            }
        }
        return null;
    }

    private static View openMenu(ExampleGameActivity game) {
        // Down and up of START, scan 315; the menu opens asynchronously, so the lookup by one of
        // its item labels only happens once the status is set.
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 315);
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START, 315);
        waitFor(() -> GlobalData.mGrapeMenuControler.getMenuStatus());
        return window(game, "返回游戏");
    }

    @Test
    public void theMenuFunctionOpensTheMenuThatTheDpadWalksAndBackCloses() throws Exception {
        ExampleGameActivity game = startGame();
        View menu = openMenu(game);
        // The menu lists the game's label and the connected pad count, and while it is open a pad
        // A down must reach the game as no touch.
        assertTrue(texts(menu).contains("示例游戏"));
        assertTrue(texts(menu).contains("已连接手柄: 1"));
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304);
        assertTrue(game.mTouches.isEmpty());

        // Down then centre toggles the second item, switching the tip setting off and changing
        // that item's label.
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(GlobalData.mGrapeMenuControler.tipSettingStatus());
        assertTrue(texts(menu).contains("按键提示: 按下切换"));

        // Back closes the menu and removes its window.
        press(menu, KeyEvent.KEYCODE_BACK);
        assertFalse(GlobalData.mGrapeMenuControler.getMenuStatus());
        assertNull(window(game, "返回游戏"));
        // After the menu closes, the A up left over from the press made while it was open,
        // followed by a new A down, produce exactly one touch.
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 304);
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304);
        assertEquals(1, game.mTouches.size());
    }

    @Test
    public void bFromAPadWhoseKlNamesItOtherwiseClosesTheMenu() throws Exception {
        plugGamepad(PAD);
        // Rewrites the system kl so that scan 305 is named BUTTON_C instead of BUTTON_B; the menu
        // must still close on that key sent with scan 305.
        File kl = new File("/data/system/devices/keylayout/Vendor_2717_Product_3101_Version_0000.kl");
        Files.write(kl.toPath(), new String(Files.readAllBytes(kl.toPath())).replace("305 BUTTON_B", "305 BUTTON_C").getBytes());
        View menu = openMenu(Robolectric.buildActivity(ExampleGameActivity.class).setup().get());
        menu.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C, 305));
        menu.dispatchKeyEvent(gamepadKey(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_C, 305));
        assertFalse(GlobalData.mGrapeMenuControler.getMenuStatus());
    }

    @Test
    public void exitGameFromTheMenuEndsTheProcess() throws Exception {
        View menu = openMenu(startGame());
        // DPAD_UP selects the exit item, which the centre press below then runs.
        press(menu, KeyEvent.KEYCODE_DPAD_UP);
        // Allows every permission so the test keeps running, but turns System.exit into a
        // SecurityException that carries the status; because checkPermission allows everything,
        // the finally block may remove this manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
            fail("the game did not exit");
        } catch (SecurityException e) {
            // The game must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void keyTipsMarkEachMappedPointWhileHeldOrUntilPressedAgain() throws Exception {
        ExampleGameActivity game = startGame();
        // Holding THUMBL, scan 317, shows a tip window labelled with the stick names; releasing it
        // hides the window again.
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL, 317);
        waitFor(() -> window(game, "左摇杆") != null);
        ViewGroup tips = (ViewGroup) window(game, "左摇杆");
        View a = null;
        // Every child is cast to TextView, so the tips window is expected to hold only text views.
        for (int i = 0; i < tips.getChildCount(); i++) {
            if (((TextView) tips.getChildAt(i)).getText().toString().equals("A")) {
                a = tips.getChildAt(i);
            }
        }
        assertNotNull(a);
        // The A tip sits at margins (400, 600), the same point that A taps in GameInputTest.
        assertEquals(400, ((FrameLayout.LayoutParams) a.getLayoutParams()).leftMargin);
        assertEquals(600, ((FrameLayout.LayoutParams) a.getLayoutParams()).topMargin);
        assertTrue(texts(tips).contains("右摇杆"));
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBL, 317);
        waitFor(() -> window(game, "左摇杆") == null);

        // switched on and off by presses
        View menu = openMenu(game);
        // Toggles the tip item and closes the menu; from then on one press and release leaves the
        // tips shown until the next press.
        press(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        press(menu, KeyEvent.KEYCODE_DPAD_CENTER);
        press(menu, KeyEvent.KEYCODE_BACK);
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL, 317);
        pad(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_THUMBL, 317);
        waitFor(() -> window(game, "左摇杆") != null);
        pad(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_THUMBL, 317);
        waitFor(() -> window(game, "左摇杆") == null);
    }

    @Test
    public void aShotOfTheRenderersFrameGoesToAJpgFileOrABitmap() throws Exception {
        ExampleGameActivity game = startGame();
        GLScreenShot shot = GLScreenShot.getInstance();
        // Sets the capture size to 4 by 2; captureScreen only arms the capture, and no file exists
        // until a frame is processed.
        shot.setWidthHeight(4, 2);
        File jpg = new File(game.getFilesDir(), "s.jpg");
        GrapeManager.getInstance().captureScreen(GLScreenShot.SAVE_TYPE_FILE);
        assertFalse(jpg.exists());
        // the game's renderer hands over its next frame: red at the bottom, blue on top
        shot.processFrame(StubGL10.frame(4, 0xFF0000FF, 0x0000FFFF));
        // The frame was written as s.jpg in the files folder, 4 px wide as set.
        Bitmap saved = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(4, saved.getWidth());

        // the sample screen: key A takes the shot as a Bitmap, which it writes out
        MainActivity sample = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One-element array so the lambda below can store the bitmap it receives.
        Bitmap[] received = new Bitmap[1];
        // Key A in the sample screen asks for a shot that the next processed frame fulfils,
        // writing a non-empty png.
        sample.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shot.processFrame(StubGL10.frame(4, 0xFF0000FF, 0x0000FFFF));
        assertTrue(new File("/mnt/sdcard/bitmap.png").length() > 0);
        // A registered callback receives the next frame as a Bitmap; top row blue and bottom row
        // red mean the bitmap keeps the frame's orientation with y growing downward.
        shot.registerCallback(bitmap -> received[0] = (Bitmap) bitmap);
        shot.shotScreen();
        shot.processFrame(StubGL10.frame(4, 0xFF0000FF, 0x0000FFFF));
        assertEquals(Color.BLUE, received[0].getPixel(2, 0));
        assertEquals(Color.RED, received[0].getPixel(2, 1));

        // Back finishes the sample screen.
        sample.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(sample.isFinishing());
    }
}

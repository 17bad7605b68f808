/*
 * Base class for the host tests, run by Robolectric. Before each test it prepares the device,
 * empties target/store and starts the store server on it. After each test it stops what the SDK
 * started and nulls each singleton and static field the SDK keeps, by reflection, so the next test
 * builds fresh instances. Helpers plug a gamepad with its kl and pkl files, build gamepad key and
 * stick events, read texts from view trees and run the main looper until a condition holds.
 */
package com.talsavia.ptsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talsavia.ptsdk.stubs.Device;
import com.talsavia.ptsdk.stubs.StoreServer;

import com.talsavia.ptsdk.control.GrapeMenueControler;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.GrapeManager;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.core.device.MouseController;
import com.talsavia.ptsdk.core.processor.FunctionProcessor;
import com.talsavia.ptsdk.core.processor.MouseProcessor;
import com.talsavia.ptsdk.core.processor.StickProcessor;
import com.talsavia.ptsdk.core.processor.TouchProcessor;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.remote.RCProcessor;
import com.talsavia.ptsdk.remote.TouchVisiblePos;
import com.talsavia.ptsdk.utils.GLScreenShot;

import ly.count.android.sdk.Countly;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/**
 * A run on the Robolectric device, with the stand-in servers of stubs/ serving an empty store
 * folder that each test fills.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Folder the store server serves: a path relative to the working directory, emptied and
     * recreated before each test.
     */
    protected File mStore = new File("target/store");

    @Before
    public void setUpHost() throws IOException {
        Device.setUp(RuntimeEnvironment.getApplication());
        // Reverse order puts a/b before a, so each folder is emptied before it is deleted, since
        // File.delete fails on a folder that still has entries.
        if (mStore.exists()) {
            Files.walk(mStore.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        mStore.mkdirs();
        StoreServer.start(mStore);
    }

    /**
     * Each class listed here must hold a static field of its own type, or singletonField throws
     * and the cleanup of every later test fails too.
     */
    private static final Class<?>[] SINGLETONS = { GrapeManager.class, MouseController.class, RCManager.class,
            RCProcessor.class, TouchVisiblePos.class, InputDeviceManager.class, EventMapper.class,
            FunctionProcessor.class, StickProcessor.class, MouseProcessor.class, TouchProcessor.class,
            GrapeMenueControler.class, GLScreenShot.class, PEInterface.class };

    /**
     * Ends what a device ends with the app's process: the singletons and their threads and sockets.
     */
    @After
    public void endProcess() throws Exception {
        // The mouse controller is disabled, the remote server stopped and the device listeners
        // removed before the fields are nulled; nulling alone would leave their threads and
        // sockets running into the next test. stopServer is private, so it is called by
        // reflection.
        GrapeManager grapeManager = (GrapeManager) singleton(GrapeManager.class);
        if (grapeManager != null) {
            grapeManager.disableMouseController();
        }
        RCManager rcManager = (RCManager) singleton(RCManager.class);
        if (rcManager != null) {
            java.lang.reflect.Method stopServer = RCManager.class.getDeclaredMethod("stopServer");
            stopServer.setAccessible(true);
            stopServer.invoke(rcManager);
        }
        InputDeviceManager deviceManager = (InputDeviceManager) singleton(InputDeviceManager.class);
        if (deviceManager != null) {
            deviceManager.unregisterAllInputDeviceListener();
        }
        // Countly is not in SINGLETONS; its shared instance is reset through its own halt call.
        Countly.sharedInstance().halt();
        // set(null, value) writes a static field; a final field would throw IllegalAccessException
        // even after setAccessible.
        for (Class<?> type : SINGLETONS) {
            singletonField(type).set(null, null);
        }
        // The tips flag and InputEventBuilder's pointer list also live in static fields, so they
        // are reset by hand, or tip and pointer state would carry over into the next test.
        java.lang.reflect.Field tipsShown = GrapeMenueControler.class.getDeclaredField("mTipsShown");
        tipsShown.setAccessible(true);
        tipsShown.set(null, false);
        java.lang.reflect.Field pointers = com.talsavia.ptsdk.core.InputEventBuilder.class.getDeclaredField("mPointers");
        pointers.setAccessible(true);
        ((java.util.List<?>) pointers.get(null)).clear();
        // Back to the non-emulator type, since EmulatorTest sets XEMU on this shared static.
        AppConfig.mEmuType = AppConfig.EMU_TYPE_NOEMU;
    }

    private static Object singleton(Class<?> type) throws Exception {
        return singletonField(type).get(null);
    }

    /**
     * The static field that holds the class's one instance.
     */
    private static java.lang.reflect.Field singletonField(Class<?> type) {
        // Returns the first static field whose declared type is exactly the class; a field typed
        // as a supertype or interface does not match.
        for (java.lang.reflect.Field field : type.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(type + " holds no instance of itself");
    }

    /**
     * Runs the main looper, its clock 100 ms ahead each round, until condition holds, for up to
     * 20 s.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock 100 ms, then checks, then sleeps 20 ms of real time
        // so other threads can progress. The 20 s limit is wall time, so with instant rounds it
        // allows at most about 20000 / 120 ≈ 166 rounds, about 16.6 s of looper time; even a
        // condition that already holds costs one 100 ms advance.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Dispatches straight to the view's dispatchKeyEvent, not through the activity, which is how
     * the tests reach the menu window.
     */
    protected static void press(View target, int keyCode) {
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, the root itself included; the first match in child order wins and null
        // means none.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String texts(View root) {
        // Concatenates the texts of all TextViews in depth-first order, each followed by a
        // newline; other leaf views add nothing.
        if (root instanceof android.widget.TextView) {
            return ((android.widget.TextView) root).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Plugs a gamepad that InputDeviceManager knows by its name: the kl file where the system
     * keeps it, the pkl (records of three bit-inverted shorts: type, code, value) in the data
     * folder. Buttons A 304, B 305, X 307, START 315, THUMBL 317, THUMBR 318; axes X, Y, Z, RZ.
     */
    protected static android.view.InputDevice plugGamepad(int id) throws IOException {
        // Vendor, product and version name the pad; the same id names the kl file and, hashed, the
        // pkl file.
        String hardwareId = "Vendor_2717_Product_3101_Version_0000";
        File kl = new File("/data/system/devices/keylayout/" + hardwareId + ".kl");
        kl.getParentFile().mkdirs();
        Files.write(kl.toPath(), ("key 304 BUTTON_A\nkey 305 BUTTON_B\nkey 307 BUTTON_X\nkey 315 BUTTON_START\n"
                + "key 317 BUTTON_THUMBL\nkey 318 BUTTON_THUMBR\naxis 0x00 X\naxis 0x01 Y\naxis 0x02 Z\naxis 0x05 RZ\n").getBytes());
        // Each row is one record of three values, in the type, code, value order that the javadoc
        // gives.
        int[][] records = { { 0, 304, 96 }, { 0, 305, 97 }, { 0, 307, 99 }, { 0, 315, 108 }, { 0, 317, 106 },
                { 0, 318, 107 }, { 1, 0, 0 }, { 1, 1, 1 }, { 1, 2, 11 }, { 1, 5, 14 } };
        java.io.ByteArrayOutputStream pkl = new java.io.ByteArrayOutputStream();
        for (int[] record : records) {
            for (int value : record) {
                // write keeps only the low 8 bits, so these two calls store each inverted value
                // big-endian: 304 is 0x0130, inverted 0xFECF, written as 0xFE then 0xCF.
                pkl.write(~value >> 8);
                pkl.write(~value);
            }
        }
        // The file name is the uppercased result of MD5checksum.stringMD5 on the hardware id,
        // under ptsdk/c in the app's data folder.
        File pklFile = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "ptsdk/c/"
                + com.talsavia.ptsdk.utils.MD5checksum.stringMD5(hardwareId).toUpperCase());
        pklFile.getParentFile().mkdirs();
        Files.write(pklFile.toPath(), pkl.toByteArray());
        // The device gets both gamepad and joystick sources and is added to the shadow
        // InputManager, so queries for id lookups find it.
        android.view.InputDevice device = new android.view.InputDevice.Builder().setId(id).setName("小米蓝牙游戏手柄")
                .setSources(android.view.InputDevice.SOURCE_GAMEPAD | android.view.InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class))
                .addInputDevice(device);
        return device;
    }

    protected static KeyEvent gamepadKey(int deviceId, int action, int keyCode, int scanCode) {
        // Arguments are downTime, eventTime, action, code, repeat, metaState, deviceId, scanCode,
        // flags and source; the scan code is what the pkl maps.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, scanCode, 0, android.view.InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * A joystick event of the gamepad: the left stick at (x, y), the right one at (z, rz).
     */
    protected static android.view.MotionEvent gamepadSticks(int deviceId, float x, float y, float z, float rz) {
        // One pointer carries all four axes in a single ACTION_MOVE with a joystick source, and
        // axes at 0 are set explicitly so a stick at rest reads 0.
        android.view.MotionEvent.PointerProperties[] properties = { new android.view.MotionEvent.PointerProperties() };
        android.view.MotionEvent.PointerCoords[] coords = { new android.view.MotionEvent.PointerCoords() };
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_Y, y);
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_Z, z);
        coords[0].setAxisValue(android.view.MotionEvent.AXIS_RZ, rz);
        return android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0,
                1, 1, deviceId, 0, android.view.InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * Compares the masked action and the first pointer's position within half a pixel, so float
     * rounding in mapped points still passes.
     */
    protected static void assertTouch(android.view.MotionEvent touch, int action, float x, float y) {
        org.junit.Assert.assertEquals(action, touch.getActionMasked());
        org.junit.Assert.assertEquals(x, touch.getX(), 0.5f);
        org.junit.Assert.assertEquals(y, touch.getY(), 0.5f);
    }

    /**
     * Writes content under the store folder, creating parent folders, and returns the file for the
     * store server to serve.
     */
    protected File storeFile(String path, byte[] content) throws IOException {
        File file = new File(mStore, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}

/*
 * Drives the launcher activity, a game activity, a gamepad plug and a START key press through
 * Robolectric. After each step it polls the Countly log kept by StoreServer until the matching
 * record appears, so each step begins only once the previous record has arrived.
 */
package com.talsavia.ptsdk;

import android.os.FileObserver;
import android.view.KeyEvent;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.core.device.InputDeviceManager;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;
import com.talsavia.ptsdk.stubs.StoreServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts, sessions, plugs and menu openings arrive at the stand-in Countly server.
 */
public class AnalyticsTest extends HostTest {

    private static String received() {
        try {
            // A log not yet written reads as empty, so waitFor keeps polling.
            return StoreServer.countlyLog().exists() ? new String(Files.readAllBytes(StoreServer.countlyLog().toPath())) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void startsSessionsPlugsAndMenusArriveAtCountly() throws Exception {
        Robolectric.buildActivity(PTMainActivity.class).setup();
        // (?s) lets .* cross line breaks, so the two fields may sit on different lines but must
        // appear in this order.
        waitFor(() -> received().matches("(?s).*\"key\":\"start\".*\"from\":\"launcher\".*"));

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        waitFor(() -> received().contains("begin_session=1"));

        plugGamepad(7);
        // The device manager's file watcher is called directly, as if the event7 node had just
        // been created.
        InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
        waitFor(() -> received().matches("(?s).*\"key\":\"gamepad\".*\"action\":\"add\".*"));

        // A START key down on device 7 must lead to a menu record.
        game.dispatchKeyEvent(gamepadKey(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 315));
        waitFor(() -> received().contains("\"key\":\"menu\""));
    }
}

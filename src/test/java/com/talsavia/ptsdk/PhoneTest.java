/*
 * Plays a phone over loopback against a game built from ExampleGameActivity. UDP scans and
 * heartbeats go to PORT, a TCP connection makes the phone one of RCManager's controllers, and
 * MessageHelper's messages turn into touches the game records. FileTransfer in server mode acts as
 * the phone's receiving end for files the game sends. connect() waits until RCManager counts
 * exactly one controller, and the tests rely on the RCManager singleton starting each test with
 * none.
 */
package com.talsavia.ptsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.common.GlobalData;
import com.talsavia.ptsdk.remote.MessageHelper;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;
import com.talsavia.ptsdk.stubs.StubGL10;
import com.talsavia.ptsdk.utils.FileTransfer;
import com.talsavia.ptsdk.utils.GLScreenShot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A phone, played by MessageHelper's messages and FileTransfer's server mode, over
 * loopback.
 */
public class PhoneTest extends HostTest {
    /**
     * Package-private so that PhoneExitTest shares it. The game answers both UDP and TCP on this
     * port.
     */
    static final int PORT = 18899;

    private ExampleGameActivity startGame() {
        return Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    /**
     * Sends one scan datagram and waits up to timeoutMs for the answer. A timeout gives null,
     * which is how the tests check that the game stays silent.
     */
    private static byte[] scan(int timeoutMs) throws IOException {
        try (DatagramSocket phone = new DatagramSocket()) {
            byte[] scan = MessageHelper.createSysScanEvent();
            phone.send(new DatagramPacket(scan, scan.length, InetAddress.getLoopbackAddress(), PORT));
            phone.setSoTimeout(timeoutMs);
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            phone.receive(answer);
            // The reply is trimmed from the 256-byte buffer to its real length so that
            // MessageHelper's parsers see only the message.
            return Arrays.copyOf(answer.getData(), answer.getLength());
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    static Socket connect() throws IOException {
        Socket phone = new Socket(InetAddress.getLoopbackAddress(), PORT);
        // A read timeout makes a read that waits for the server to close fail after 20 seconds
        // instead of hanging.
        phone.setSoTimeout(20000);
        // Returns only once RCManager has registered this socket, so any message sent afterwards
        // reaches a known controller.
        waitFor(() -> RCManager.getInstance().getRCCount() == 1);
        return phone;
    }

    static void send(Socket phone, byte[] message) throws IOException {
        // Each call is one write and one flush, so the tests decide how messages are split across
        // writes.
        phone.getOutputStream().write(message);
        phone.getOutputStream().flush();
    }

    @Test
    public void aPhoneFindsTheGameConnectsKeepsItAliveAndDisconnects() throws Exception {
        startGame();
        byte[] info = scan(5000);
        assertTrue(MessageHelper.isSysInfoEvent(info));
        // The answer reports a 1920 by 1080 screen, which the mouse arithmetic further down relies
        // on.
        assertArrayEquals(new int[] { 1920, 1080 }, MessageHelper.getSysInfoRes(info));
        // trim() drops whitespace around the text fields before they are compared.
        assertEquals("示例游戏", MessageHelper.getSysInfoGameName(info).trim());
        assertEquals("com.talsavia.ptsdk.sample", MessageHelper.getSysInfoPackageName(info).trim());

        Socket phone = connect();
        waitFor(() -> "新客户端(/127.0.0.1) 已连接".equals(ShadowToast.getTextOfLatestToast()));
        // a heartbeat over UDP comes back as the datagram that was sent
        byte[] heartbeat = MessageHelper.createSysHeartEvent();
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.send(new DatagramPacket(heartbeat, heartbeat.length, InetAddress.getLoopbackAddress(), PORT));
            udp.setSoTimeout(5000);
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            udp.receive(answer);
            // Only the length is compared, which shows the game echoed a datagram of the
            // heartbeat's size.
            assertEquals(heartbeat.length, answer.getLength());
        }

        // the phone connects again: its old connection is closed, and it stays one controller
        int toasts = ShadowToast.shownToastCount();
        Socket again = new Socket(InetAddress.getLoopbackAddress(), PORT);
        again.setSoTimeout(20000);
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2
                && "新客户端(/127.0.0.1) 已连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, RCManager.getInstance().getRCCount());
        // The old socket reads end-of-stream because the server closed it.
        assertEquals(-1, phone.getInputStream().read());
        phone = again;
        send(phone, MessageHelper.createSysHeartEvent());
        byte[] echo = new byte[10];
        // Over TCP the heartbeat comes back as a 10-byte message that MessageHelper recognises.
        new DataInputStream(phone.getInputStream()).readFully(echo);
        assertTrue(MessageHelper.isSysHeartEvent(echo));

        // After the disconnect command, the controller count drops to 0, the socket is closed and
        // the disconnect toast shows.
        send(phone, MessageHelper.createCmdDisconnectEvent());
        waitFor(() -> RCManager.getInstance().getRCCount() == 0);
        assertEquals(-1, phone.getInputStream().read());
        waitFor(() -> "客户端 [/127.0.0.1] 已断开".equals(ShadowToast.getTextOfLatestToast()));

        // a disconnect from a phone that is gone already leaves the server answering
        try (DatagramSocket udp = new DatagramSocket()) {
            byte[] disconnect = MessageHelper.createCmdDisconnectEvent();
            udp.send(new DatagramPacket(disconnect, disconnect.length, InetAddress.getLoopbackAddress(), PORT));
        }
        assertTrue(MessageHelper.isSysInfoEvent(scan(5000)));

        // With mobile support off the game ignores scans, so the scan with the shorter timeout
        // gives null.
        AppConfig.mMobileSupport = false;
        assertNull(scan(1000));
    }

    @Test
    public void aSilentPhoneIsRemoved() throws Exception {
        startGame();
        Socket phone = connect();
        // The phone sends nothing, not even heartbeats, so the server drops it: the read ends with
        // -1 within the 20-second timeout and the count goes back to 0.
        phone.setSoTimeout(20000);
        assertEquals(-1, phone.getInputStream().read());
        waitFor(() -> RCManager.getInstance().getRCCount() == 0);
    }

    @Test
    public void aPhoneConnectingOnTheHelpScreenStartsTheGame() throws Exception {
        PTMainActivity launcher = Robolectric.buildActivity(PTMainActivity.class).setup().get();
        // Waits for the help screen, the same five-children check LauncherTest uses, before
        // connecting.
        waitFor(() -> helpShown(launcher));
        connect();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Unlike peek, this takes the intent off the queue.
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ptsdk.action.ORIGINAL_MAIN", game.getAction());
    }

    private static boolean helpShown(PTMainActivity launcher) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).getChildCount() == 5;
    }

    @Test
    public void messagesJoinedInOneWriteOrSplitOverTwoAreReadWhole() throws Exception {
        ExampleGameActivity game = startGame();
        Socket phone = connect();
        byte[] heartbeat = MessageHelper.createSysHeartEvent();
        java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
        // Five rounds of heartbeat, key 96 down, heartbeat, key 96 up, all sent in one write. The
        // reader has to split them into 10 heartbeat echoes and 10 touches.
        for (int i = 0; i < 5; i++) {
            joined.write(heartbeat);
            joined.write(MessageHelper.createGamepadKeyEvent(96, 0));
            joined.write(heartbeat);
            joined.write(MessageHelper.createGamepadKeyEvent(96, 1));
        }
        send(phone, joined.toByteArray());
        byte[] echo = new byte[heartbeat.length];
        for (int i = 0; i < 10; i++) {
            new DataInputStream(phone.getInputStream()).readFully(echo);
            assertArrayEquals(heartbeat, echo);
        }
        waitFor(() -> game.mTouches.size() == 10);

        byte[] key = MessageHelper.createGamepadKeyEvent(96, 0);
        // The first 7 bytes, a pause, then the rest: the reader has to keep the partial message
        // until it is complete, which still gives one down touch at (400, 600).
        send(phone, Arrays.copyOf(key, 7));
        Thread.sleep(300);
        send(phone, Arrays.copyOfRange(key, 7, key.length));
        waitFor(() -> game.mTouches.size() == 11);
        assertTouch(game.mTouches.get(10), MotionEvent.ACTION_DOWN, 400, 600);
    }

    @Test
    public void phoneKeysSticksTouchesAndMouseReachTheGame() throws Exception {
        ExampleGameActivity game = startGame();
        Socket phone = connect();
        send(phone, MessageHelper.createGamepadKeyEvent(96, 0));
        send(phone, MessageHelper.createGamepadKeyEvent(96, 1));
        waitFor(() -> game.mTouches.size() == 2);
        assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 400, 600);

        // Three stick positions for the same stick give three touches, the fourth touch overall,
        // index 3, being a move to (375, 830).
        send(phone, MessageHelper.createGamepadStickEvent(241, 0.5f, 0));
        send(phone, MessageHelper.createGamepadStickEvent(241, 0.5f, 0.2f));
        send(phone, MessageHelper.createGamepadStickEvent(241, 0, 0));
        waitFor(() -> game.mTouches.size() == 5);
        assertTouch(game.mTouches.get(3), MotionEvent.ACTION_MOVE, 375, 830);

        send(phone, MessageHelper.createTouchTapEvent(100, 200, 0));
        send(phone, MessageHelper.createTouchTapEvent(100, 200, 1));
        waitFor(() -> game.mTouches.size() == 7);
        assertTouch(game.mTouches.get(5), MotionEvent.ACTION_DOWN, 100, 200);

        // A multi-touch down for pointer 1 at (500, 300) gives a down touch and shows the marker
        // window at x 500. The matching up gives one more touch and removes the marker.
        send(phone, MessageHelper.createTouchMultiEvent(0, new int[] { 1 }, new int[] { 500 }, new int[] { 300 }));
        waitFor(() -> game.mTouches.size() == 8 && marker(game) != null);
        assertTouch(game.mTouches.get(7), MotionEvent.ACTION_DOWN, 500, 300);
        assertEquals(500, ((WindowManager.LayoutParams) marker(game).getLayoutParams()).x);
        send(phone, MessageHelper.createTouchMultiEvent(1, new int[] { 1 }, new int[] { 500 }, new int[] { 300 }));
        waitFor(() -> game.mTouches.size() == 9 && marker(game) == null);

        // the cursor shows from the centre on
        send(phone, MessageHelper.createMouseMoveEvent(10, 0));
        // Moves of 10 and then 40 from the centre put the cursor at x 960 + 10 + 40 = 1010 and y
        // 1080 / 2 = 540, where the click lands.
        send(phone, MessageHelper.createMouseMoveEvent(40, 0));
        send(phone, MessageHelper.createMouseClickEvent(250, 0));
        // Counts every ACTION_DOWN the game has recorded, the click's being the fifth.
        waitFor(() -> touches(game, MotionEvent.ACTION_DOWN) == 5);
        MotionEvent click;
        // Streaming over a Collections.synchronizedList needs the caller to hold the list's lock,
        // as the event threads keep adding to it. reduce then keeps the last down, the click's.
        synchronized (game.mTouches) {
            click = game.mTouches.stream().filter(touch -> touch.getActionMasked() == MotionEvent.ACTION_DOWN)
                    .reduce((first, second) -> second).get();
        }
        assertEquals(1010, click.getX(), 0.5f);
        assertEquals(540, click.getY(), 0.5f);

        // the right button is the back key, which the mapping makes the menu
        send(phone, MessageHelper.createMouseClickEvent(251, 0));
        // Waits until the menu controller reports the menu as shown.
        waitFor(() -> GlobalData.mGrapeMenuControler.getMenuStatus());
    }

    private static int touches(ExampleGameActivity game, int action) {
        // Holds the list's lock for the stream, for the same reason as above.
        synchronized (game.mTouches) {
            return (int) game.mTouches.stream().filter(touch -> touch.getActionMasked() == action).count();
        }
    }

    /**
     * The touch marker shown over the game, or null.
     */
    private static View marker(ExampleGameActivity game) {
        // The shadow lists the views added through the game's window manager, where the touch
        // marker is shown.
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(game.getWindowManager())).getViews()) {
            // A visible ImageView in a TYPE_PHONE window is taken to be the marker, and null means
            // none is shown.
            if (view instanceof android.widget.ImageView && view.getVisibility() == View.VISIBLE
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                return view;
            }
        }
        return null;
    }


    @Test
    public void phoneCommandsGetTheScreenshotAndTheMobileResource() throws Exception {
        ExampleGameActivity game = startGame();
        Socket phone = connect();
        // One thread plays the phone's receiving end while this thread sends the commands, because
        // receiveFile blocks until the transfer ends.
        ExecutorService phoneThread = Executors.newSingleThreadExecutor();
        File received = new File(mStore, "received");

        // no m.z in the data folder: an empty transfer
        FileTransfer transfer = new FileTransfer(FileTransfer.MODE_SERVER);
        Future<Boolean> result = phoneThread.submit(() -> transfer.receiveFile(received.getPath()));
        send(phone, MessageHelper.createCmdReqResourceEvent(null));
        // With no m.z in the data folder the transfer carries nothing and receiveFile returns
        // false.
        assertFalse(result.get());

        // Any bytes will do, since the received file is compared with them byte for byte.
        byte[] mz = { 'P', 'K', 5, 6, 0, 0 };
        File mzFile = new File(game.getApplicationInfo().dataDir, "ptsdk/m.z");
        mzFile.getParentFile().mkdirs();
        Files.write(mzFile.toPath(), mz);
        FileTransfer transfer2 = new FileTransfer(FileTransfer.MODE_SERVER);
        result = phoneThread.submit(() -> transfer2.receiveFile(received.getPath()));
        send(phone, MessageHelper.createCmdReqResourceEvent("000"));
        assertTrue(result.get());
        assertArrayEquals(mz, Files.readAllBytes(received.toPath()));

        // the screenshot, taken on the renderer's next frame
        GLScreenShot.getInstance().setWidthHeight(4, 2);
        FileTransfer transfer3 = new FileTransfer(FileTransfer.MODE_SERVER);
        result = phoneThread.submit(() -> transfer3.receiveFile(received.getPath()));
        send(phone, MessageHelper.createCmdShotScreenEvent());
        while (!result.isDone()) {
            GLScreenShot.getInstance().processFrame(StubGL10.frame(4, 0xFF0000FF, 0x0000FFFF));
            Thread.sleep(16);
        }
        assertTrue(result.get());
        assertEquals(4, BitmapFactory.decodeFile(received.getPath()).getWidth());

        // a sender that closes before the size it announced
        FileTransfer transfer4 = new FileTransfer(FileTransfer.MODE_SERVER);
        result = phoneThread.submit(() -> transfer4.receiveFile(received.getPath()));
        // Connects straight to the port the receiving transfer listens on, announces a size larger
        // than the three bytes that follow, and closes, so receiveFile returns false.
        try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), 18881)) {
            sender.getOutputStream().write(new byte[] { 0, 0, 0, 100, 1, 2, 3 });
        }
        assertFalse(result.get());

    }

    @Test
    public void connectServerMakesAListeningPhoneAControllerAndNoOneElse() throws Exception {
        ExampleGameActivity game = startGame();
        // The listening socket plays a phone that waits for the game to connect to it.
        try (ServerSocket listening = new ServerSocket(28899, 1, InetAddress.getLoopbackAddress())) {
            listening.setSoTimeout(10000);
            int toasts = ShadowToast.shownToastCount();
            // nothing listens there
            RCManager.getInstance().connectServer(new InetSocketAddress(InetAddress.getByName("127.0.0.15"), 28899));
            RCManager.getInstance().connectServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 28899));
            Socket phone = listening.accept();
            waitFor(() -> RCManager.getInstance().getRCCount() == 1);
            send(phone, MessageHelper.createGamepadKeyEvent(96, 0));
            waitFor(() -> game.mTouches.size() == 1);
            assertTouch(game.mTouches.get(0), MotionEvent.ACTION_DOWN, 400, 600);
            assertEquals(1, RCManager.getInstance().getRCCount());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
    }
}

package com.talsavia.ptsdk;

import static org.junit.Assert.assertTrue;

import com.talsavia.ptsdk.remote.MessageHelper;
import com.talsavia.ptsdk.remote.RCManager;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Permission;

/**
 * A phone's exit command. The trapped exit leaves the phone server's threads dead, as the process
 * would be, so this runs in a process of its own. The phone has an address of its own, where it
 * hears the game's UDP notices on the game's port: on the game's address they would reach the game.
 */
public class PhoneExitTest extends HostTest {

    @Test
    public void theExitCommandEndsTheGame() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        InetAddress phoneAddress = InetAddress.getByName("127.0.0.2");
        DatagramSocket notices = new DatagramSocket(null);
        notices.setReuseAddress(true);
        notices.bind(new InetSocketAddress(phoneAddress, PhoneTest.PORT));
        notices.setSoTimeout(20000);
        Socket phone = new Socket(InetAddress.getLoopbackAddress(), PhoneTest.PORT, phoneAddress, 0);
        waitFor(() -> RCManager.getInstance().getRCCount() == 1);
        int[] exitStatus = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            PhoneTest.send(phone, MessageHelper.createCmdExitAppEvent());
            waitFor(() -> exitStatus[0] == 0);
        } finally {
            System.setSecurityManager(null);
        }
        DatagramPacket notice = new DatagramPacket(new byte[64], 64);
        notices.receive(notice);
        assertTrue(MessageHelper.isCmdReqDisconnectEvent(java.util.Arrays.copyOf(notice.getData(), notice.getLength())));
    }
}

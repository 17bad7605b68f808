package com.talsavia.ptsdk;

import com.talsavia.ptsdk.remote.MessageHelper;
import com.talsavia.ptsdk.stubs.ExampleGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.Socket;
import java.security.Permission;

/**
 * Job P3's exit command. The trapped exit leaves the phone server's threads dead, as the process
 * would be, so this runs in a process of its own.
 */
public class PhoneExitTest extends HostTest {

    @Test
    public void theExitCommandEndsTheGame() throws Exception {
        Robolectric.buildActivity(ExampleGameActivity.class).setup();
        Socket phone = PhoneTest.connect();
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
    }
}

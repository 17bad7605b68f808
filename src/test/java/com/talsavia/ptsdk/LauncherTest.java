package com.talsavia.ptsdk;

import static org.junit.Assert.assertTrue;

import com.talsavia.ptsdk.activity.PTMainActivity;
import com.talsavia.ptsdk.stubs.Device;
import com.talsavia.ptsdk.stubs.StoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp(RuntimeEnvironment.getApplication());
        File store = new File("target/store");
        store.mkdirs();
        StoreServer.start(store);
    }

    @Test
    public void start() {
        PTMainActivity activity = Robolectric.buildActivity(PTMainActivity.class).setup().get();
        assertTrue(new File(activity.getApplicationInfo().dataDir, "ptsdk/m.z").exists());
    }
}

package com.talsavia.ptsdk.stubs;

import android.content.Context;
import android.os.Environment;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for what a device does and Robolectric does not. On a device the app's data folder,
 * /data/data/<package> and Environment.getDataDirectory() + "/data/<package>" are one folder:
 * here /data/data/<package> becomes a link to the data folder Robolectric made for this run, and
 * /mnt/sdcard one to its external storage, as on a device. The storage reports free space, as a
 * device's does.
 */
public class Device {
    private static final long FREE_BYTES = 8L * 1024 * 1024 * 1024;

    public static void setUp(Context context) throws IOException {
        Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", context.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(context.getApplicationInfo().dataDir));
        Path sdcard = Paths.get("/mnt/sdcard");
        Files.createDirectories(sdcard.getParent());
        Files.deleteIfExists(sdcard);
        Files.createSymbolicLink(sdcard, Environment.getExternalStorageDirectory().toPath());
        for (File storage : new File[] { Environment.getExternalStorageDirectory(), Environment.getDataDirectory() }) {
            ShadowStatFs.registerStats(storage, 1 << 21, 1 << 21, (int) (FREE_BYTES / 4096));
        }
    }
}

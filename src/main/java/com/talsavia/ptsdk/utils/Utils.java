/*
 * Static helpers that read free space on the external and data storage and open the system
 * installer on an APK. They also delete files in a folder by name prefix and check whether a
 * package is installed.
 */
package com.talsavia.ptsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.talsavia.ptsdk.core.common.GlobalData;

import java.io.File;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Free bytes of the external storage.
     */
    public static long getSDCardFreeSize() {
        return getFreeSize(Environment.getExternalStorageDirectory());
    }

    /**
     * Free bytes of the data folder.
     */
    public static long getDataFreeSize() {
        return getFreeSize(Environment.getDataDirectory());
    }

    private static long getFreeSize(File path) {
        try {
            StatFs stat = new StatFs(path.getPath());
            // getAvailableBytes counts the bytes available to apps, not the raw free blocks.
            return stat.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot query, and that is
            // reported as 0 free bytes.
            return 0;
        }
    }

    /**
     * Opens the package installer for the APK file, from the current activity.
     */
    public static void installApk(String apkPath) {
        LogUtils.printSimpleLog(TAG, "Install " + apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // GlobalData.mCurActivity must be set before this call.
        GlobalData.mCurActivity.startActivity(intent);
    }

    /**
     * Deletes the files in folder whose names start with prefix.
     */
    public static void deleteAllFile(String folder, String prefix) {
        if (folder == null) {
            return;
        }
        // listFiles gives null when the folder is missing or is not a directory.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // isFile skips subfolders; prefix "update" deletes "update_1.apk" but not
            // "old_update.apk".
            if (file.isFile() && file.getName().startsWith(prefix)) {
                LogUtils.printSimpleLog(TAG, "Delete " + file);
                file.delete();
            }
        }
    }

    public static boolean exisitGameApp(Context context, String packageName) {
        try {
            // Flags of 0 only test whether the package exists; the NameNotFoundException means it
            // is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

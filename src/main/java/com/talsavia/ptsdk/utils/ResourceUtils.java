/*
 * Looks up an SDK resource by name, first as a file under the package's own path and then as an
 * asset. The resource can be returned as a raw stream, a decoded bitmap or a text reader, and the
 * last two are built on the stream lookup.
 */
package com.talsavia.ptsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talsavia.ptsdk.core.common.GlobalData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Finds the SDK's resources: a downloaded one in /data/data/<package>/ptsdk/ wins over the asset
 * under ptsdk/. Each getter gives null when neither has the name.
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";

    public static InputStream getResourceStream(Context context, String name) {
        // The file path is RES_EXTERNAL_PATH + package name + "/" + RES_ASSETS_PATH + name, so the
        // folder layout mirrors the asset folder.
        File file = new File(GlobalData.RES_EXTERNAL_PATH + context.getPackageName() + "/"
                + GlobalData.RES_ASSETS_PATH + name);
        try {
            // isFile is false for a folder of that name as well as for a missing file, and both
            // fall through to the assets.
            if (file.isFile()) {
                return new FileInputStream(file);
            }
            // A missing asset throws IOException, which is caught below and gives null.
            return context.getAssets().open(GlobalData.RES_ASSETS_PATH + name);
        } catch (IOException e) {
            LogUtils.printWarningLog(TAG, "Resource not found: " + name);
            return null;
        }
    }

    public static Bitmap getResourceBitmap(Context context, String name) {
        InputStream in = getResourceStream(context, name);
        if (in == null) {
            return null;
        }
        // decodeStream gives null for data it cannot decode, so the caller also sees null then;
        // the stream is closed either way.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static BufferedReader getResourceReader(Context context, String name) {
        InputStream in = getResourceStream(context, name);
        // The caller owns the reader and must close it; InputStreamReader decodes with the default
        // charset.
        return in == null ? null : new BufferedReader(new InputStreamReader(in));
    }
}

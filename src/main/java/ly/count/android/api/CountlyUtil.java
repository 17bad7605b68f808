/*
 * Builds device identification strings: the Android ID from secure settings with a random
 * fallback, a hardware name read from /proc/cpuinfo, and a MAC address from the first wireless or
 * Ethernet interface. The model and MAC results are cached in static fields after a lookup, so
 * later calls skip the process launch and interface scan. The identifier is not cached and is
 * recomputed on every call.
 */
package ly.count.android.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.talsavia.ptsdk.core.common.GlobalData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

public class CountlyUtil
{
    /**
     * Null means the lookup has not yet found a value, so getModel rereads cpuinfo on each call
     * until a Hardware line appears.
     */
    private static String mModel = null;
    private static String mSerial = null;

    public static String getUDID() {
        // Requires GlobalData.mCurActivity to be set before this is called, since it is
        // dereferenced without a check.
        Context context = GlobalData.mCurActivity.getApplicationContext();
        String OpenUDID = null;
        if(context != null)
            OpenUDID = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Any null ID, one equal to this constant, or one shorter than 15 characters is replaced
        // by a fresh random value.
        if(OpenUDID == null || OpenUDID.equals("9774d56d682e549c") || OpenUDID.length() < 15){
            SecureRandom random;
            random = new SecureRandom();
            // A random 64-bit value printed in hex without zero padding, so it can be shorter than
            // 16 digits and differs on every call.
            OpenUDID = new BigInteger(64, random).toString(16);
        }
        return OpenUDID;
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getModel(){
        if (mModel != null) {
            return mModel;
        }

        String command="cat /proc/cpuinfo";
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
            return mModel;
        }
        InputStreamReader inReader = new InputStreamReader(proc.getInputStream());
        LineNumberReader lineReader = new LineNumberReader(inReader);
        String buff = null;
        while(true){
            try {
                buff=lineReader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            if (buff == null) {
                break;
            }
            if(!buff.isEmpty() && buff.startsWith("Hardware")){
                // Keeps the text after the first colon, so "Hardware : abc" becomes "abc" once
                // trimmed.
                mModel = buff.substring(buff.indexOf(":")+1,buff.length());
                mModel = mModel.trim();
                break;
            }
        }
        try {
            lineReader.close();
            inReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        proc.destroy();
        return mModel;

    }

    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String getSerial(){
        if (mSerial != null) {
            return mSerial;
        }
        String mac = "";

        Enumeration<NetworkInterface> netInterface = null;
        try {
            netInterface = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            // Returns null without caching, so the next call scans the interfaces again.
            return null;
        }
        boolean onlyWired = false;
        while (netInterface.hasMoreElements()) {
            NetworkInterface ni = netInterface.nextElement();
            String ncName = ni.getName().toLowerCase();
            if (onlyWired && !ncName.startsWith("eth")) continue;

            if (ncName.startsWith("wlan") || ncName.startsWith("eth")) {
                byte[] mac_bytes = null;
                try {
                    mac_bytes = ni.getHardwareAddress();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                for (int j = 0; mac_bytes != null && j < mac_bytes.length; j++) {
                    // True only for bytes 0 through 15, which need a leading zero, so 0x0a becomes
                    // "0a".
                    if ((mac_bytes[j] & 0x0f) == mac_bytes[j]) {
                        mac += "0" + Integer.toHexString(mac_bytes[j]);
                    } else if ((mac_bytes[j] & 0x80) != 0) {
                        // negative bytes sign-extend to eight hex digits; keep the last two
                        mac += Integer.toHexString(mac_bytes[j]).substring(6, 8);
                    } else {
                        // Bytes 16 through 127 already give two hex digits, so 0x3c becomes "3c".
                        mac += Integer.toHexString(mac_bytes[j]);
                    }
                }
                // Stops at the first wlan or eth interface, even when its address is null and the
                // result stays empty.
                break;
            }
        }
        // An empty string is cached too, so a failed scan is not retried.
        mSerial = mac;
        return mac;
    }


}

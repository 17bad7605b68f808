/*
 * Holds an input device's name, id and type; the type starts as TYPE_UNKNOWN.
 */
package com.talsavia.ptsdk.core.device;

public class PTInputDevice {
    private static final String TAG="PTInputDevice";
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GAMEPAD = 1;
    public static final int TYPE_RC = 2;
    
    public String mName;
    public int mId;
    public int mType=TYPE_UNKNOWN;
}

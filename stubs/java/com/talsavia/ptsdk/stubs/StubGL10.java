package com.talsavia.ptsdk.stubs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the game's renderer, a host: the GL10 it hands to GLScreenShot.processFrame. Its
 * frame is one colour a row; glReadPixels reads it as GL does, bottom row first, RGBA bytes in
 * memory. Its other calls do nothing.
 */
public class StubGL10 {

    /**
     * rowColors are 0xRRGGBBAA, the bottom row first.
     */
    public static GL10 frame(int width, int... rowColors) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glReadPixels")) {
                        IntBuffer pixels = (IntBuffer) args[6];
                        for (int row = 0; row < (int) args[3]; row++) {
                            for (int column = 0; column < (int) args[2]; column++) {
                                // the bytes R, G, B, A read as a little-endian int
                                pixels.put(Integer.reverseBytes(rowColors[(int) args[1] + row]));
                            }
                        }
                    }
                    return null;
                });
    }
}

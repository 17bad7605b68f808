package com.talsavia.ptsdk.stubs;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Stand-in for the device's input system, which Robolectric lacks: an event injected through the
 * input manager (as Instrumentation's send calls do) is delivered to the app's focused window on
 * the main thread, as a copy, as a device delivers it. Everything else stays Robolectric's.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class ShadowInputInjection extends ShadowInputManagerGlobal {

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        // the event crosses to the system and back as a parcel: the window gets a copy of it
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        InputEvent copy = InputEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent(copy));
        return true;
    }

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
        return injectInputEvent(event, mode);
    }
}

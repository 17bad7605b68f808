/*
 * Copies an existing KeyEvent into a distinct SDK-specific subclass.
 */
package com.talsavia.ptsdk.core;

import android.view.KeyEvent;

public class GrapeKeyEvent extends KeyEvent{

    public GrapeKeyEvent(KeyEvent origEvent) {
        super(origEvent);
    }
}

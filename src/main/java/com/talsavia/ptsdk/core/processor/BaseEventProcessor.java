package com.talsavia.ptsdk.core.processor;

import com.talsavia.ptsdk.core.common.GrapeInputEvent;
import com.talsavia.ptsdk.core.common.GrapeOriginalEvent;

/**
 * A processor turns one input into what the game receives. Processors are shared, so the caller
 * sets mMapping (the mapping record) and mOriginalEvent before each doProcess.
 */
public abstract class BaseEventProcessor {
    public short[] mMapping;
    public GrapeOriginalEvent mOriginalEvent;

    /**
     * The event to redispatch, or null when there is nothing to send.
     */
    public abstract GrapeInputEvent doProcess();
}

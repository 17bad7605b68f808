package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.processor.BaseEventProcessor;

/**
 * One record of the mapping table: its shorts (source code, processor id, the processor's
 * parameters) and the processor that runs it.
 */
public class MappingConfig {
    public short[] mMappingParams;
    public BaseEventProcessor mBaseEventProcessor;

    public MappingConfig(short[] mappingParams, BaseEventProcessor processor) {
        mMappingParams = mappingParams;
        mBaseEventProcessor = processor;
    }
}

package com.taobao.hotcode2.integration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's registry of bytecode transformers, keyed by dotted class name.
 */
public class IntegrationFactory {

    private static final IntegrationFactory INSTANCE = new IntegrationFactory();

    private final Map<String, BytecodeTransformer> transformers = new ConcurrentHashMap<String, BytecodeTransformer>();
    private volatile boolean containerStarted;

    public static IntegrationFactory getInstance() {
        return INSTANCE;
    }

    public void addBytecodeTransformer(BytecodeTransformer transformer, String[] classNames) {
        for (String className : classNames) {
            transformers.put(className, transformer);
        }
    }

    public BytecodeTransformer getBytecodeTransformer(String className) {
        return transformers.get(className);
    }

    public boolean isContainerStarted() {
        return containerStarted;
    }

    public void setContainerStarted(boolean started) {
        containerStarted = started;
    }
}

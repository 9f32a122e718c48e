package com.taobao.hotcode2.integration;

/**
 * Stand-in for the host's transformer type: rewrites one class as it is loaded.
 */
public interface BytecodeTransformer {

    /** Returns the new bytes, or null to leave the class unchanged. */
    byte[] transform(ClassLoader loader, String className, byte[] bytes);
}

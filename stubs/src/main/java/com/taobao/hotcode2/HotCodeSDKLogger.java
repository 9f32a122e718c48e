package com.taobao.hotcode2;

import com.taobao.hotcode2.logging.Tag;

/**
 * Stand-in for the host's logger: prints each message to stderr with its tag.
 */
public class HotCodeSDKLogger {

    private static final HotCodeSDKLogger LOGGER = new HotCodeSDKLogger();

    public static HotCodeSDKLogger getLogger() {
        return LOGGER;
    }

    public void info(Tag tag, String message) {
        System.err.println("[" + tag + "] INFO " + message);
    }

    public void warn(Tag tag, String message) {
        System.err.println("[" + tag + "] WARN " + message);
    }

    public void error(Tag tag, String message) {
        System.err.println("[" + tag + "] ERROR " + message);
    }

    public void error(Tag tag, String message, Throwable t) {
        error(tag, message);
        t.printStackTrace();
    }
}

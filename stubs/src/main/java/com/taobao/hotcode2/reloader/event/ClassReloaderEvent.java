package com.taobao.hotcode2.reloader.event;

/**
 * Stand-in for the host's class reload events.
 */
public enum ClassReloaderEvent {
    CLASS_RELOADED
}

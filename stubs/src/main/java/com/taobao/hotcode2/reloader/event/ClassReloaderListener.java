package com.taobao.hotcode2.reloader.event;

/**
 * Stand-in for the host's listener of class reload events.
 */
public interface ClassReloaderListener {

    int priority();

    void onClassEvent(ClassReloaderEvent event, Class clazz);
}

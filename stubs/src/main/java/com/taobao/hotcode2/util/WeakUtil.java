package com.taobao.hotcode2.util;

import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the host's weak listener wrapper: it holds its target weakly and does nothing once
 * the target is gone.
 */
public class WeakUtil {

    public static ClassReloaderListener weak(ClassReloaderListener listener) {
        final WeakReference<ClassReloaderListener> target = new WeakReference<ClassReloaderListener>(listener);
        final int priority = listener.priority();
        return new ClassReloaderListener() {
            public int priority() {
                return priority;
            }

            public void onClassEvent(ClassReloaderEvent event, Class clazz) {
                ClassReloaderListener l = target.get();
                if (l != null) {
                    l.onClassEvent(event, clazz);
                }
            }
        };
    }
}

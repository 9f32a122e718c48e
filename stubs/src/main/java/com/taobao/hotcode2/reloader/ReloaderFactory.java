package com.taobao.hotcode2.reloader;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.StandInAgent;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's class reloader: redefines a class through the agent's Instrumentation
 * when its .class file has changed since it was first asked about, then tells the listeners.
 */
public class ReloaderFactory {

    private static final ReloaderFactory INSTANCE = new ReloaderFactory();

    private final List<ClassReloaderListener> listeners = new CopyOnWriteArrayList<ClassReloaderListener>();
    private final Map<Class, Long> lastModified = new WeakHashMap<Class, Long>();

    public static ReloaderFactory getInstance() {
        return INSTANCE;
    }

    public void addClassReloaderListener(ClassReloaderListener listener) {
        listeners.add(listener);
    }

    public void checkAndReload(Class clazz) {
        if (clazz == null || clazz.getClassLoader() == null) {
            return;
        }
        URL url = clazz.getClassLoader().getResource(clazz.getName().replace('.', '/') + ".class");
        if (url == null) {
            return;
        }
        try {
            URLConnection connection = url.openConnection();
            long time = connection.getLastModified();
            synchronized (lastModified) {
                Long known = lastModified.put(clazz, time);
                if (known == null || known == time) {
                    return;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StandInAgent.getInstrumentation().redefineClasses(new ClassDefinition(clazz, bytes.toByteArray()));
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to reload " + clazz, e);
            return;
        }
        for (ClassReloaderListener listener : listeners) {
            listener.onClassEvent(ClassReloaderEvent.CLASS_RELOADED, clazz);
        }
    }
}

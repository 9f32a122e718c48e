package com.taobao.hotcode2.plugin;

import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

/**
 * Stand-in for the host's plug-in type: the agent asks checkDependencies, then calls start.
 */
public interface PreloadInstrumentPlugin {

    String getName();

    boolean checkDependencies(ClassLoaderResourcePath classLoaderResource);

    void start(ClassLoader targetClassLoader);
}

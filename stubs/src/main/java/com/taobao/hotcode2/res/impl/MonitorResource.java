package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.res.Resource;
import com.taobao.hotcode2.res.ResourceMonitorable;

/**
 * Stand-in for the host's resource monitor: modified() is true once for each change of the
 * resource's last-modified time since the monitor was built or last asked.
 */
public class MonitorResource implements ResourceMonitorable {

    private final Resource resource;
    private long lastModified;

    public MonitorResource(Resource resource) {
        this.resource = resource;
        this.lastModified = resource.lastModified();
    }

    public Resource getResource() {
        return resource;
    }

    public synchronized boolean modified() {
        long now = resource.lastModified();
        if (now == lastModified) {
            return false;
        }
        lastModified = now;
        return true;
    }

    @Override
    public String toString() {
        return resource.toString();
    }
}

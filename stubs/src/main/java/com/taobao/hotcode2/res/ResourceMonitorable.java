package com.taobao.hotcode2.res;

/**
 * Stand-in for the host's type of a monitor over one resource.
 */
public interface ResourceMonitorable {

    Resource getResource();
}

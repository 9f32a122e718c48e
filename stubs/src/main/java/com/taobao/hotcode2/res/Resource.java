package com.taobao.hotcode2.res;

/**
 * Stand-in for the host's watched resource.
 */
public interface Resource {

    long lastModified();
}

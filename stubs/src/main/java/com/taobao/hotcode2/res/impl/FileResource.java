package com.taobao.hotcode2.res.impl;

import com.taobao.hotcode2.res.Resource;

import java.io.File;

/**
 * Stand-in for the host's file resource.
 */
public class FileResource implements Resource {

    private final File file;

    public FileResource(File file) {
        this.file = file;
    }

    public long lastModified() {
        return file.lastModified();
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}

package com.taobao.hotcode2.resource;

/**
 * Stand-in for the host's view of a class loader's resources.
 */
public class ClassLoaderResourcePath {

    private final ClassLoader loader;

    public ClassLoaderResourcePath(ClassLoader loader) {
        this.loader = loader;
    }

    /** True when the loader finds the class's .class resource; the class is not loaded. */
    public boolean isClassExisted(String className) {
        String name = className.replace('.', '/') + ".class";
        return loader == null ? ClassLoader.getSystemResource(name) != null : loader.getResource(name) != null;
    }
}

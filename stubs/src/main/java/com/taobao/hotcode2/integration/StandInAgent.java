package com.taobao.hotcode2.integration;

import com.taobao.hotcode2.plugin.PreloadInstrumentPlugin;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Stand-in for the host program: a java agent whose argument names the plug-in class. It starts the
 * plug-in, hands each class registered through IntegrationFactory to its transformer as it is loaded,
 * and keeps the Instrumentation for class redefinition.
 */
public class StandInAgent {

    private static Instrumentation instrumentation;

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static void premain(String pluginClassName, Instrumentation inst) throws Exception {
        instrumentation = inst;
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                    ProtectionDomain protectionDomain, byte[] bytes) {
                BytecodeTransformer transformer = className == null || classBeingRedefined != null ? null
                        : IntegrationFactory.getInstance().getBytecodeTransformer(className.replace('/', '.'));
                return transformer == null ? null : transformer.transform(loader, className.replace('/', '.'), bytes);
            }
        });
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        PreloadInstrumentPlugin plugin = (PreloadInstrumentPlugin) loader.loadClass(pluginClassName).newInstance();
        if (plugin.checkDependencies(new ClassLoaderResourcePath(loader))) {
            plugin.start(loader);
            System.err.println("[stand-in host] started " + plugin.getName());
        }
        IntegrationFactory.getInstance().setContainerStarted(true);
    }
}

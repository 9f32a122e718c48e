/*
 * Turns a class's bytes into edited bytes. Each call builds a fresh Javassist pool, parses the
 * given bytes into a CtClass, hands it to the subclass's transform and serialises the result.
 * Nothing is kept between calls.
 */
package norbetro.plugin.spring.transformer.base;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.BytecodeTransformer;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassClassPath;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.LoaderClassPath;

import java.io.ByteArrayInputStream;

/**
 * Base of the Spring class transformers: makes the loaded class a CtClass in a pool that sees the
 * target loader and the plug-in, lets the subclass change it, and returns the new bytes. A failure
 * is logged and leaves the class unchanged.
 */
public abstract class AbstractSpringBytecodeTransformer implements BytecodeTransformer {

    public byte[] transform(ClassLoader loader, String className, byte[] bytes) {
        try {
            // The true argument adds the system class path. The two paths inserted below go in
            // front of it.
            ClassPool classPool = new ClassPool(true);
            classPool.insertClassPath(new ClassClassPath(getClass()));
            if (loader != null) {
                // This path is inserted last, so it is searched first: a class the target loader
                // can see wins over the plug-in's copy. A null loader adds no path.
                classPool.insertClassPath(new LoaderClassPath(loader));
            }
            // Packages that the injected source names unqualified
            classPool.importPackage("java.io");
            classPool.importPackage("java.util");
            classPool.importPackage("java.util.concurrent.atomic");
            classPool.importPackage("com.taobao.hotcode2");
            classPool.importPackage("com.taobao.hotcode2.logging");
            classPool.importPackage("com.taobao.hotcode2.res.impl");
            classPool.importPackage("com.taobao.hotcode2.reloader");
            classPool.importPackage("com.taobao.hotcode2.reloader.event");
            classPool.importPackage("com.taobao.hotcode2.util");
            classPool.importPackage("norbetro.plugin.spring.reload");
            // The class is parsed from the bytes passed in rather than looked up by name, so the
            // edit starts from exactly what the caller supplied.
            CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(bytes));
            transform(loader, classPool, ctClass);
            return ctClass.toBytecode();
        } catch (Throwable t) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to transform " + className, t);
            return null;
        }
    }

    protected abstract void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable;
}

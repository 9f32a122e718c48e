/*
 * Injects a call at the start of doGetBean that passes the factory itself ($0) to
 * SpringReloaderManager.checkReload, so every lookup runs that call first.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Checks the factory for reload before each bean lookup.
 */
public class AbstractBeanFactoryTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        // A class without doGetBean fails here and is logged.
        ctClass.getDeclaredMethod("doGetBean").insertBefore("  SpringReloaderManager.checkReload($0); ");
    }
}

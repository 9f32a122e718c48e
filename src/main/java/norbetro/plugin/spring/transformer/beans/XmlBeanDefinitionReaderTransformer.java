/*
 * Injects, at the start of loadBeanDefinitions(EncodedResource), a call that passes the reader,
 * its registry and the wrapped Resource to SpringReloaderManager.addBeanFactoryResource.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Hands each XML resource that the reader loads to SpringReloaderManager, so that it is watched.
 */
public class XmlBeanDefinitionReaderTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        CtClass encodedResource = classPool.get("org.springframework.core.io.support.EncodedResource");
        // The call runs before parsing, so the resource is handed over even when its XML then
        // fails to load.
        ctClass.getDeclaredMethod("loadBeanDefinitions", new CtClass[] { encodedResource })
                .insertBefore("  SpringReloaderManager.addBeanFactoryResource($0, $0.getRegistry(), $1.getResource()); ");
    }
}

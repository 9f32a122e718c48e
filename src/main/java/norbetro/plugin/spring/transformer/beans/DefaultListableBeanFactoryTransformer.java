/*
 * Appends a registerBeanFactory($0) call to every constructor of the class.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Registers each bean factory with SpringReloaderManager when it is built.
 */
public class DefaultListableBeanFactoryTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        for (CtConstructor ctc : ctClass.getConstructors()) {
            // insertAfter runs on normal return only. The factory is therefore registered once its
            // constructor has finished, and a constructor that throws registers nothing.
            ctc.insertAfter("  SpringReloaderManager.registerBeanFactory($0); ");
        }
    }
}

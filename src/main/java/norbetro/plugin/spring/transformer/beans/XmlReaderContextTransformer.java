/*
 * Edits every constructor to swap its third argument for a wrapper and then bind that wrapper to
 * the new context.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Wraps the reader event listener (the third constructor argument) in a HotCodeReaderEventListener
 * bound to this context, so that each bean's XML file is recorded.
 */
public class XmlReaderContextTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        for (CtConstructor ctc : ctClass.getConstructors()) {
            // A constructor's insertBefore runs ahead of the super or this call, so the
            // constructor chain already receives the wrapper. Each constructor needs at least
            // three parameters, or compiling fails.
            ctc.insertBefore("  $3 = new HotCodeReaderEventListener($3); ");
            ctc.insertAfter("  ((HotCodeReaderEventListener) $3).setContext($0); ");
        }
    }
}

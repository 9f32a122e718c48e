/*
 * Makes the class implement ClassReloaderListener. It adds the interface and the two methods the
 * interface needs, and appends a registration with ReloaderFactory to every constructor.
 */
package norbetro.plugin.spring.transformer.beans;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

/**
 * Makes the Autowired and Common annotation post-processors class reload listeners that drop their
 * cached injection metadata when a class is reloaded.
 */
public class XXXAnnotationBeanPostProcessorTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        ctClass.addInterface(classPool.get(ClassReloaderListener.class.getName()));
        for (CtConstructor ctc : ctClass.getConstructors()) {
            ctc.insertAfter("  ReloaderFactory.getInstance().addClassReloaderListener(WeakUtil.weak($0)); ");
        }
        ctClass.addMethod(CtNewMethod.make("public int priority() { return 100; }", ctClass));
        // The method is compiled against ctClass, so injectionMetadataCache must be a field of the
        // class being edited; otherwise compiling fails and the base transform returns null. Every
        // other event is ignored, and a reload clears the whole cache, not only the entries for
        // clazz.
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(ClassReloaderEvent event, Class clazz) { "
                + "  if (event == ClassReloaderEvent.CLASS_RELOADED) injectionMetadataCache.clear(); }", ctClass));
    }
}

/*
 * Changes detectHandlers from protected to public, so the getHandler patch from
 * AbstractHandlerMappingTransformer can call it through an AbstractDetectingUrlHandlerMapping
 * cast.
 */
package norbetro.plugin.spring.transformer.webmvc;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

import java.lang.reflect.Modifier;

public class AbstractDetectingUrlHandlerMappingTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        try {
            CtMethod method = ctClass.getMethod("detectHandlers", "()V");
            // Only the access bits change: PROTECTED is cleared and PUBLIC set, and every other
            // modifier is kept. The reflect.Modifier constants equal the class-file flags.
            method.setModifiers((method.getModifiers() & ~Modifier.PROTECTED) | Modifier.PUBLIC);
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to transform AbstractDetectingUrlHandlerMapping.detectHandlers.", e);
        }
    }
}

/*
 * Rewrites the component-scan parser so that each parse is recorded and can be repeated. The
 * original body of parse, or of doParse when parse is absent, is copied into a new method reparse.
 * parse then calls SpringReloaderManager.registerComponentScanner and returns reparse, which is
 * bracketed by enterScanning and exitScanning. A synchronized map added to the parser is handed to
 * each scanner it creates, so scanners patched by
 * ClassPathScanningCandidateComponentProviderTransformer record into that one per-parser map.
 */
package norbetro.plugin.spring.transformer.context;

import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.NewExpr;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

import java.util.Map;

public class ComponentScanBeanDefinitionParserTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        CtMethod parseMethod = null;
        try {
            // If neither parse nor doParse is declared, the second lookup's NotFoundException
            // leaves transform unhandled.
            parseMethod = ctClass.getDeclaredMethod("parse");
        } catch (NotFoundException e) {
            parseMethod = ctClass.getDeclaredMethod("doParse");
        }
        patchParseMethod(classPool, ctClass, parseMethod);
    }

    private void patchParseMethod(ClassPool cp, CtClass ctClass, CtMethod parseMethod) throws NotFoundException, CannotCompileException {
        // The copy must be taken before setBody below, or reparse would get the new body and call
        // itself.
        CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", ctClass, null);
        ctClass.addMethod(reparseMethod);
        // $1 and $2 are the first two parameters, so the patched method must take at least two,
        // and reparse's value becomes parse's result.
        parseMethod.setBody("{   SpringReloaderManager.registerComponentScanner($0, $1, $2);     return reparse($1, $2);                                       }");
        reparseMethod.insertBefore("{  SpringReloaderManager.enterScanning($0, $2);  }");
        // The true flag makes exitScanning run also when reparse throws, so each enterScanning is
        // matched.
        reparseMethod.insertAfter("{  SpringReloaderManager.exitScanning($0, $2);  }", true);

        try {
            // Non-null from construction, so tracking is active in every scanner that receives it,
            // and the synchronized wrapper serialises updates from concurrent scans.
            ctClass.addField(new CtField(cp.get(Map.class.getName()), "_monitoredClasses", ctClass), "Collections.synchronizedMap(new HashMap());");
            // $_ is the scanner that createScanner returns. Scanners that do not implement the
            // interface are returned untouched.
            ctClass.getDeclaredMethod("createScanner").insertAfter("         {  if ($_ instanceof MonitoredClassPathScanningCandidateComponentProvider) { " +
                                                                   "                                ((MonitoredClassPathScanningCandidateComponentProvider) $_).setMonitoredClasses(_monitoredClasses);   " +
                                                                   "                             }                                                                                                  " +
                                                                   "                                }");
        } catch (NotFoundException e) {
            // No createScanner method: hook the scanner construction inside reparse instead
            reparseMethod.instrument(new ExprEditor() {
                public void edit(NewExpr c)
                        throws CannotCompileException {
                    if ("org.springframework.context.annotation.ClassPathBeanDefinitionScanner".equals(c.getClassName())) {
                        c.replace(" {  $_ = $proceed($$);  if ($_ instanceof MonitoredClassPathScanningCandidateComponentProvider) { " +
                                  "     ((MonitoredClassPathScanningCandidateComponentProvider) $_).setMonitoredClasses(_monitoredClasses); " +
                                  " }" +
                                  "}");
                    }
                }
            });

        }
    }
}

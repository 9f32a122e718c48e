/*
 * Prepares the annotation handler adapter for class reloads in two steps, run in this order.
 * onClassEvent makes each instance a ClassReloaderListener and registers it with ReloaderFactory
 * from each constructor. It also adds a handler that removes a reloaded class from
 * sessionAnnotatedClassesCache and methodResolverCache. patchHandle then makes handle pass each
 * class from getUserClass to checkAndReload before use. An exception that escapes onClassEvent
 * leaves transform, and handle is then not patched.
 */
package norbetro.plugin.spring.transformer.webmvc;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtConstructor;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.NotFoundException;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

public class AnnotationMethodHandlerAdapterTransformer extends AbstractSpringBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool,
            CtClass ctClass) throws Throwable {
        onClassEvent(classPool, ctClass);
        patchHandle(classPool, ctClass);
    }

    /**
     * Any failure is logged and not thrown, so the listener changes already made stay in place.
     */
    private void patchHandle(final ClassPool classPool, final CtClass ctClass) {
        try {
            // Only a handle declared by this class itself is found. If there is none,
            // NotFoundException is raised and logged below.
            CtMethod method = ctClass.getDeclaredMethod("handle");
            method.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // Matching by name alone rewrites every getUserClass call in handle.
                    if (m.getMethodName().equals("getUserClass")) {
                        // The class is passed to checkAndReload and then returned unchanged as the
                        // call's value, so the rest of handle sees the same Class object.
                        m.replace("  Class result = $proceed($$);                  " +
                                  "         ReloaderFactory.getInstance().checkAndReload(result);              " +
                                  "          $_ = result;                                                               ");
                    }
                }
            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to transform handle() for AnnotationMethodHandlerAdapter, ", e);
        }
    }

    private void onClassEvent(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // Added outside the try, so a NotFoundException from the pool propagates to transform.
        ctClass.addInterface(classPool.get(ClassReloaderListener.class.getName()));

        try {
            CtConstructor[] cts = ctClass.getConstructors();
            if (cts != null && cts.length > 0) {
                for (CtConstructor ctc : cts) {
                    // Without the finally flag, an instance is registered only when its
                    // constructor completes normally; $0 is the new instance.
                    ctc.insertAfter("  ReloaderFactory.getInstance().addClassReloaderListener(WeakUtil.weak($0)); ");
                }
            }

            // The listener's priority method returns 100.
            ctClass.addMethod(CtNewMethod.make("          public int priority() { " + 
                                               "                return 100; " +
                                               "            } ", ctClass));
            // Drop cached handler metadata of a reloaded class
            CtMethod m = CtNewMethod.make("            public void onClassEvent(ClassReloaderEvent event, Class clazz) { " +
                                          "                if (event != ClassReloaderEvent.CLASS_RELOADED) return;          " +
                                          "				try {                                                            " +
                                          "					sessionAnnotatedClassesCache.remove(clazz);                  " +
                                          "					methodResolverCache.remove(clazz);                           " +
                                          "				} catch(Exception e) {                                           " +
                                          "					HotCodeSDKLogger.getLogger().error(Tag.SPRING, \"Failed to invoke onClassEvent for AnnotationMethodHandlerAdapter, \", e);  " +
                                          "				}                                                                " +
                                          "			}                                                                    ", ctClass);
            // Events other than CLASS_RELOADED are ignored, and errors are logged rather than
            // passed back to the caller.
            ctClass.addMethod(m);
        } catch (CannotCompileException e) {
            // Compilation fails if the class lacks either cache field. The interface, constructor
            // registration and priority added above remain, so onClassEvent is added empty.
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to add onClassEvent for AnnotationMethodHandlerAdapter, ", e);
            // If even this empty method fails to compile, the CannotCompileException leaves
            // onClassEvent and transform.
            ctClass.addMethod(CtNewMethod.make("public void onClassEvent(ClassReloaderEvent event, Class clazz) { }", ctClass));
        }
    }
}

/*
 * Patches the class that owns findCandidateComponents so that each readable resource it meets is
 * recorded in a map and reported readable again only after a change. It adds a Map field, an
 * implementation of MonitoredClassPathScanningCandidateComponentProvider and a setter that stores
 * the map. The field starts null, so nothing is tracked until a caller hands a map in, such as the
 * createScanner patch in ComponentScanBeanDefinitionParserTransformer. Each isReadable call inside
 * findCandidateComponents is then rewritten to consult that map. Patching errors are logged, and
 * steps applied before a failure are not undone.
 */
package norbetro.plugin.spring.transformer.context;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.CannotCompileException;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;
import com.taobao.hotcode2.third.party.lib.javassist.CtNewMethod;
import com.taobao.hotcode2.third.party.lib.javassist.expr.ExprEditor;
import com.taobao.hotcode2.third.party.lib.javassist.expr.MethodCall;

import norbetro.plugin.spring.reload.MonitoredClassPathScanningCandidateComponentProvider;
import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

import java.util.Map;

public class ClassPathScanningCandidateComponentProviderTransformer extends AbstractSpringBytecodeTransformer {
    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {
        findCandidateComponents(classPool, ctClass);
    }

    private void findCandidateComponents(ClassPool classPool, CtClass ctClass) {
        try {
            // Declared without an initializer, so the field is null until setMonitoredClasses
            // runs; until then the rewritten isReadable keeps the original result.
            ctClass.addField(new CtField(classPool.get(Map.class.getName()), "_monitoredClasses", ctClass));
            ctClass.addInterface(classPool.get(MonitoredClassPathScanningCandidateComponentProvider.class.getName()));
            // Stores the caller's map as given, so a scanner and the parser that created it share
            // one map, and entries recorded in one scan are seen by the next.
            ctClass.addMethod(CtNewMethod.make("public void setMonitoredClasses(Map monitoredClasses) {  this._monitoredClasses = monitoredClasses; }", ctClass));
            // Throws NotFoundException if the class declares no findCandidateComponents of its
            // own. The catch below logs it, and the field, interface and setter already added
            // remain.
            CtMethod ctMethod = ctClass.getDeclaredMethod("findCandidateComponents");

            // Already seen class files are only treated as readable again once they have been modified
            ctMethod.instrument(new ExprEditor() {
                public void edit(MethodCall m)
                        throws CannotCompileException {
                    // Matches by name only, so every isReadable call in the method is rewritten
                    // whatever its receiver type, and the injected code then calls getFile on that
                    // receiver.
                    if ("isReadable".equals(m.getMethodName())) {
                        // $proceed($$) runs the original call and $0 is its receiver. With an
                        // empty map, a readable file A is stored and stays readable. On the next
                        // scan A is found, so its result becomes mr.modified(), and a false value
                        // there makes the scan skip A. An IOException keeps whatever result was
                        // set before it was thrown, and a false original result is never changed.
                        m.replace(
                                "{" +
                                        "    boolean result = $proceed($$);                                                                         " +
                                        "if (result && _monitoredClasses != null) {                                                                 " +
                                        "try {                                                                                                      " +
                                        "File f = $0.getFile();                                                                                 " +
                                        "MonitorResource mr = (MonitorResource) _monitoredClasses.get(f);                                       " +
                                        "if (mr == null) {                                                                                          " +
                                        "mr = new MonitorResource(new FileResource(f));                                                         " +
                                        "_monitoredClasses.put(f, mr);                                                                          " +
                                        "HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Add scan monitor class \" + f);                    " +
                                        "} else {                                                                                                   " +
                                        "result = mr.modified();                                                                                " +
                                        "if (result) {                                                                                              " +
                                        "HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Start to re scan for \" + f);                      " +
                                        "}                                                                                                  " +
                                        "}                                                                                                  " +
                                        "} catch (IOException e) {                                                                              " +
                                        "}                                                                                                  " +
                                        "}                                                                                                      " +
                                        "$_ = result;                                                                                        }");
                    }
                }
            });
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Method findCandidateComponents failed.", e);
        }
    }
}

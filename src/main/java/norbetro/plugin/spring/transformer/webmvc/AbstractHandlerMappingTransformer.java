/*
 * Injects a throttled refresh into getHandler. When the mapping is an
 * AbstractDetectingUrlHandlerMapping, detectHandlers runs again before the original lookup, so the
 * request that triggers the refresh is matched against the new handlers. Two added fields hold the
 * per-instance state: the time of the last detection and a flag marking one in progress. Failures
 * while patching, and failures inside each refresh, are logged rather than thrown.
 */
package norbetro.plugin.spring.transformer.webmvc;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.third.party.lib.javassist.ClassPool;
import com.taobao.hotcode2.third.party.lib.javassist.CtClass;
import com.taobao.hotcode2.third.party.lib.javassist.CtField;
import com.taobao.hotcode2.third.party.lib.javassist.CtMethod;

import norbetro.plugin.spring.transformer.base.AbstractSpringBytecodeTransformer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AbstractHandlerMappingTransformer extends AbstractSpringBytecodeTransformer {

    @Override
    protected void transform(ClassLoader loader, ClassPool classPool, CtClass ctClass) throws Throwable {

        // Lets the injected source name AbstractDetectingUrlHandlerMapping and
        // AbstractUrlHandlerMapping without their package.
        classPool.importPackage("org.springframework.web.servlet.handler");

        try {
            // Starts at the instance's construction time, so no refresh can happen within the
            // first second of its life.
            ctClass.addField(new CtField(classPool.get(AtomicLong.class.getName()), "__lastRedetectTime", ctClass), 
                            "new AtomicLong(Calendar.getInstance().getTimeInMillis());");
            // Set by the one request doing the refresh. Other requests that see it true skip the
            // refresh and use the current mappings.
            ctClass.addField(new CtField(classPool.get(AtomicBoolean.class.getName()), "__isRedetecting", ctClass), 
                            "new AtomicBoolean(false);");
            
            // Re-detect URL handlers at most once per second, by a single request at a time
            CtMethod method = ctClass.getMethod("getHandler", "(Ljavax/servlet/http/HttpServletRequest;)Lorg/springframework/web/servlet/HandlerExecutionChain;");
            // With the last time at 10000 ms, a request at 10800 skips because 10800 > 11000 is
            // false, and one at 11001 refreshes if its compareAndSet wins. The finally block
            // records the end time, so the next window counts from when detection finished, and it
            // resets the flag even after an exception.
            method.insertBefore(
                    "  if ($0 instanceof org.springframework.web.servlet.handler.AbstractDetectingUrlHandlerMapping) { " +
                    "         long now = Calendar.getInstance().getTimeInMillis();                                                 " +
                    "			if (now > __lastRedetectTime.get() + 1000 && __isRedetecting.compareAndSet(false, true)) {               " +
                    "				try {                                                                                                        " +
                    "					((AbstractDetectingUrlHandlerMapping) $0).detectHandlers();                                              " +
                    "					HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Success to re detect url handler mapping.\");              " +
                    "					if ($0 instanceof AbstractUrlHandlerMapping) {                                                               " +
                    "						Map mappings = ((AbstractUrlHandlerMapping) $0).getHandlerMap();                                         " +
                    "						HotCodeSDKLogger.getLogger().info(Tag.SPRING, \"Mapping are: \" + mappings);                                 " +
                    "					}                                                                                                    " +
                    "				} catch(Exception e) {                                                                                       " +
                    "					HotCodeSDKLogger.getLogger().error(Tag.SPRING, \"Failed to re detect url handler mapping.\", e);                  " +
                    "				} finally {                                                                                                  " +
                    "					__lastRedetectTime.set(Calendar.getInstance().getTimeInMillis());                                        " +
                    "					__isRedetecting.compareAndSet(true, false);                                                          " +
                    "				}                                                                                                    " +
                    "			}                                                                                                    " +
                    "  }");
        } catch(Exception e) {
            // Reached if a field or the injected getHandler code cannot be added or compiled;
            // fields already added remain.
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to transform AbstractHandlerMapping.getHandler.", e);
        }
    }

}

/*
 * Per-bean-factory reload state: the XML definition files to watch, the component-scan elements to
 * rerun, and a map from bean name to resource. checkReload is called repeatedly and throttles
 * itself to at most one reload pass per second, with only one thread running a pass at a time. A
 * pass first reloads every changed XML file, then reruns every registered component scan.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.ResourceMonitorable;
import com.taobao.hotcode2.res.impl.MonitorResource;

import norbetro.plugin.spring.monitor.XmlBeanDefinitionResource;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
public class SpringBeanFactoryReloader {

    private AtomicLong lastCheckReloadTime;
    private AtomicBoolean isReloading;
    /**
     * Held weakly so that this reloader, stored as a value in the manager's WeakHashMap, does not
     * keep its own key factory reachable. getBeanFactory returns null once the factory is
     * collected.
     */
    private WeakReference<BeanFactory> beanFactory;
    private Map<String, ResourceMonitorable> resources = new HashMap<String, ResourceMonitorable>();
    
    /**
     * Label used in logs: the factory's toString up to the first colon. For example, "Factory@1f:
     * defining beans [a]" becomes "Factory@1f".
     */
    private String toString = null;
    
    /**
     * One scanner per ParserContext; registering again with the same context replaces the earlier
     * scanner.
     */
    private final Map<ParserContext, ComponentScanner> componentScanners = 
            Collections.synchronizedMap(new HashMap<ParserContext, ComponentScanner>());
    
    private final Map<String, ResourceMonitorable> bean2Resources =
        Collections.synchronizedMap(new HashMap<String, ResourceMonitorable>());

    public SpringBeanFactoryReloader(BeanFactory factory){
        this.beanFactory = new WeakReference<BeanFactory>(factory);
        this.lastCheckReloadTime = new AtomicLong(System.currentTimeMillis());
        this.isReloading = new AtomicBoolean(false);
        this.toString = factory.toString().split(":")[0];
    }

    public BeanFactory getBeanFactory() {
        return beanFactory.get();
    }

    /**
     * Deduplicates by the resource's toString, so the first resource registered under a key is
     * kept and later ones are only logged. A null resource is ignored.
     */
    public void addResource(MonitorResource res) {
        if (res != null) {
            final String key = res.toString();
            if (resources.containsKey(key)) {
                HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Spring monitor resource exist: " + key);
            } else {
                resources.put(key, res);
                HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Add spring monitor resource success: " + key);
            }
        }
    }
    
    /**
     * The log line shows the base-package attribute split on commas, semicolons and whitespace;
     * for example, "a.b, c.d" logs [a.b, c.d].
     */
    public void addComponentScanner(ComponentScanBeanDefinitionParser parser, Element element,
                             ParserContext parserContext) {
        ComponentScanner scanner = new ComponentScanner(parser, element, parserContext);
        componentScanners.put(parserContext, scanner);
        HotCodeSDKLogger.getLogger().info(
                Tag.SPRING,
                "Regist component scanner success: "
                        + Arrays.toString(StringUtils.tokenizeToStringArray(
                                element.getAttribute("base-package"),
                                ",; \t\n")));
    }

    /**
     * Example: if the last check finished at 10,000 ms, a call at 10,500 returns at once and a
     * call at 11,000 may reload. The timestamp is reset in finally, so the one-second gap counts
     * from the end of each pass, failed ones included. A failure is logged and rethrown to the
     * caller as a RuntimeException, after the flag is cleared.
     */
    public void checkReload() {

        long now = System.currentTimeMillis();
        if ((now >= lastCheckReloadTime.get() + 1000)) {
            // Only the thread that flips the flag runs the pass; concurrent callers skip it rather
            // than wait.
            if (isReloading.compareAndSet(false, true)) {
                try {
                    doReload();
                } catch (Exception e) {
                    HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to doReload for " + toString, e);
                    throw new RuntimeException("Failed to doReload spring config for " + toString + ", please check them.", e);
                } finally {
                    this.lastCheckReloadTime.set(System.currentTimeMillis());
                    this.isReloading.compareAndSet(true, false);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void doReload() {
        for (ResourceMonitorable res : resources.values()) {
            // Only XML definition resources can reload; any other monitor resource in the map is
            // skipped.
            if (res != null && res instanceof XmlBeanDefinitionResource) {
                XmlBeanDefinitionResource xbdr = (XmlBeanDefinitionResource) res;
                if (xbdr.checkAndReload()) {
                    HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Success to re load spring config: " + res.getResource() + " for " + toString);
                }
            }
        }
        for (ComponentScanner scanner : componentScanners.values()) {
            scanner.doScan();
        }
    }

    public ComponentScanner getComponentScanner(ParserContext parserContext) {
        return componentScanners.get(parserContext);
    }

    /**
     * The last registration wins; the log only tells whether an earlier mapping was replaced.
     */
    public void registerBeanName(String beanName, ResourceMonitorable resource) {
        if (bean2Resources.containsKey(beanName)) {
            HotCodeSDKLogger.getLogger().info(
                    Tag.SPRING,
                    "Replace beanName -> resource  mapping for: " + beanName + ", res: "
                            + resource);
        } else {
            HotCodeSDKLogger.getLogger()
                    .info(Tag.SPRING, "Add beanName -> resource  mapping for: " + beanName + ", res: "
                            + resource);
        }
        bean2Resources.put(beanName, resource);
    }

    public ResourceMonitorable getMonitorResource(String beanName) {
        return bean2Resources.get(beanName);
    }
}

/*
 * Static registry that ties each Spring BeanFactory to its SpringBeanFactoryReloader and routes
 * calls to it. A factory must first be passed to registerBeanFactory. Every other method looks the
 * reloader up and quietly returns, or returns null, when there is none. Factories are resolved
 * from a reader, parser context or reader context through BeanFactoryUtils, and XML files are
 * wrapped as FileResource so that changes can be detected.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.logging.Tag;
import com.taobao.hotcode2.res.ResourceMonitorable;
import com.taobao.hotcode2.res.impl.FileResource;
import com.taobao.hotcode2.res.impl.MonitorResource;

import norbetro.plugin.spring.monitor.XmlBeanDefinitionResource;
import norbetro.plugin.spring.support.BeanFactoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.core.io.Resource;
import org.w3c.dom.Element;

@SuppressWarnings({"rawtypes"})
public abstract class SpringReloaderManager {
    
	// Weak keys let an entry vanish once its factory is no longer referenced elsewhere. The map
	// itself is not synchronized.
	private static Map<BeanFactory, SpringBeanFactoryReloader> beanFactorys = new WeakHashMap<BeanFactory, SpringBeanFactoryReloader>();

	// Registering the same factory again keeps the existing reloader and its state.
	public static void registerBeanFactory(BeanFactory factory) {
		if(factory != null && !beanFactorys.containsKey(factory)) {
			beanFactorys.put(factory, new SpringBeanFactoryReloader(factory));
		}
	}
	
	public static SpringBeanFactoryReloader getBeanFactoryReloader(BeanFactory factory) {
		if (factory == null){
			return null;
		}
		return beanFactorys.get(factory);
	}

	// Only resources that resolve to a java.io.File can be watched. Spring's getFile throws an
	// IOException for other kinds, such as entries inside a jar, and those resources are logged
	// and skipped.
	public static void addBeanFactoryURL(BeanDefinitionReader beanDefinitionReader,
	                                     BeanFactory factory, Resource resource) {
		try{
		    SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
			if (reloader == null) {
				return;
			}
			// 用于判断xml文件是否发生改变
			try {
				File f = resource.getFile();
				com.taobao.hotcode2.res.Resource res = new FileResource(f);
				reloader.addResource(new XmlBeanDefinitionResource(beanDefinitionReader, resource, res));
			} catch (IOException ioe) {
				// 该异常加载的xml非文件，如：xxx-dtd.xml 属正常情况
			    HotCodeSDKLogger.getLogger().warn(Tag.SPRING, "Failed to add beanFactory resource, not a file: " + resource + ", exception: " + ioe.toString());
				return;
			}
		}catch(Exception e){
		    // Any other failure is logged as a warning, so parsing of the Spring configuration
		    // goes on.
		    HotCodeSDKLogger.getLogger().warn(Tag.SPRING, "Failed to add beanFactory resource: " + resource + ", exception: " + e.toString());
		}
	}
	
	// Only registries that are DefaultListableBeanFactory instances are tracked. Resources for
	// other registries, or a null resource, are ignored.
	public static void addBeanFactoryResource(BeanDefinitionReader beanDefinitionReader, 
	                                          BeanDefinitionRegistry registry, Resource resource) {
	    if (registry != null && registry instanceof DefaultListableBeanFactory) {
            if (resource != null) {
                SpringReloaderManager.addBeanFactoryURL(beanDefinitionReader,
                        (DefaultListableBeanFactory) registry, resource);
            }
        }
	}
	
	// Creates the scanner that later reload passes rerun for this component-scan element, provided
	// the context's factory was registered.
	@SuppressWarnings({ "unchecked" })
    public static void registerComponentScanner(ComponentScanBeanDefinitionParser parser,
	                                     Element element, ParserContext parserContext) {
	    BeanFactory factory = BeanFactoryUtils.getBeanFactory(parserContext);
	    if (factory == null){
	        return;
	    }
	    SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
	    if (reloader == null){
	        return;
	    }
	    reloader.addComponentScanner(parser, element, parserContext);
	}
	
	// enterScanning and exitScanning set and clear the scanning flag of the scanner registered for
	// this parser context. Between the two calls, that scanner's doScan does nothing.
	@SuppressWarnings("unchecked")
    public static void enterScanning(ComponentScanBeanDefinitionParser parser,
                                     ParserContext parserContext) {
        BeanFactory factory = BeanFactoryUtils.getBeanFactory(parserContext);
        if (factory == null) {
            return;
        }
        SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
        if (reloader == null) {
            return;
        }
        ComponentScanner scanner = reloader.getComponentScanner(parserContext);
        if (scanner == null) {
            return;
        }
        scanner.markScanning();
    }
	
    // Clears the flag set by enterScanning. Without this call, the scanner would skip every later
    // reload pass.
    @SuppressWarnings("unchecked")
    public static void exitScanning(ComponentScanBeanDefinitionParser parser,
                                    ParserContext parserContext) {
        BeanFactory factory = BeanFactoryUtils.getBeanFactory(parserContext);
        if (factory == null) {
            return;
        }
        SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
        if (reloader == null) {
            return;
        }
        ComponentScanner scanner = reloader.getComponentScanner(parserContext);
        if (scanner == null) {
            return;
        }
        scanner.markScanned();
    }
    
    // Called for each registered bean component. Every Throwable is caught and logged, so the
    // mapping never interrupts bean definition parsing. A fresh MonitorResource is created for
    // each bean, even when several beans come from the same file, and non-file resources are
    // skipped silently.
    public static void registerBeanResourceMapping(String beanName, XmlReaderContext readerContext) {
        try {
            BeanFactory factory = BeanFactoryUtils.getBeanFactory(readerContext);
            if (factory == null) {
                return;
            }
            Resource resource = readerContext.getResource();
            if (resource == null) {
                return;
            }
            SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
            if (reloader == null) {
                return;
            }
            try {
                File f = resource.getFile();
                com.taobao.hotcode2.res.Resource res = new FileResource(f);
                reloader.registerBeanName(beanName, new MonitorResource(res));
            } catch (IOException ioe) {
                // 该异常加载的xml非文件，如：xxx-dtd.xml 属正常情况
            }
        } catch (Throwable t) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to register beanName -> resource: " + beanName, t);
        }
    }

    // Returns null when the factory has no reloader or the bean was never mapped.
    @SuppressWarnings("unchecked")
    public static ResourceMonitorable getMonitorResource(String beanName, BeanFactory factory) {
        SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
        if (reloader == null ){
            return null;
        }
        return reloader.getMonitorResource(beanName);
    }

    // Does nothing until the host container reports that it has started. It then delegates to the
    // throttled checkReload of the factory's reloader, which may throw if a reload fails.
    @SuppressWarnings("unchecked")
    public static void checkReload(BeanFactory factory) {
        if (!IntegrationFactory.getInstance().isContainerStarted()) {
            return;
        }
        SpringBeanFactoryReloader reloader = getBeanFactoryReloader(factory);
        if (reloader == null) {
            return;
        }
        reloader.checkReload();
    }
}

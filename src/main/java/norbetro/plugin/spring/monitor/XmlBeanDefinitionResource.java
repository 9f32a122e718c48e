/*
 * Watches one Spring XML bean definition file and, when it changes, loads its definitions again
 * into the owning DefaultListableBeanFactory. checkAndReload is the entry point: it asks the
 * MonitorResource base whether the file was modified and only then runs reload. Both methods run
 * under this object's lock.
 */
package norbetro.plugin.spring.monitor;

import com.taobao.hotcode2.res.impl.MonitorResource;

import norbetro.plugin.spring.support.BeanFactoryUtils;

import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.Resource;

/**
 * xml bean definition resource monitor.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class XmlBeanDefinitionResource extends MonitorResource {

    // The Spring view of the same file, passed back to the reader on reload. The hot-code resource
    // given to the super constructor is the one checked for changes.
    private final Resource                         springResource;
    /**
     * bean definition loader.
     */
    private final BeanDefinitionReader             beanDefinitionReader;

    public XmlBeanDefinitionResource(BeanDefinitionReader beanDefinitionReader,
                                     Resource springResource, com.taobao.hotcode2.res.Resource res) {
        super(res);
        this.beanDefinitionReader = beanDefinitionReader;
        this.springResource = springResource;
    }

    /**
     * 有修改则重加载.
     */
    public synchronized boolean checkAndReload() {
        if (modified()) {
            return reload();
        }
        return false;
    }

    // Order matters here. The property configurers are looked up before reloading, the definitions
    // are loaded again, and the configurers are applied again so placeholders in the new
    // definitions get resolved. Only then are the singletons created.
    synchronized boolean reload() {

        DefaultListableBeanFactory listableBeanFactory = BeanFactoryUtils
            .getBeanFactory(beanDefinitionReader);

        if (listableBeanFactory != null) {

            Map<String, PropertyResourceConfigurer> configurers = null;

            try {
                // A missing configurer type just leaves configurers null, which skips the re-apply
                // step below.
                configurers = listableBeanFactory.getBeansOfType(PropertyResourceConfigurer.class);
            } catch (NoSuchBeanDefinitionException e) {
            }

            // default loader resource
            beanDefinitionReader.loadBeanDefinitions(springResource);

            if (configurers != null) {
                Iterator<PropertyResourceConfigurer> iter = configurers.values().iterator();

                while (iter.hasNext()) {
                    PropertyResourceConfigurer configurer = iter.next();
                    configurer.postProcessBeanFactory(listableBeanFactory);
                }
            }

            // Eagerly creates the non-lazy singletons, so beans from the changed file are built
            // now rather than on first lookup.
            listableBeanFactory.preInstantiateSingletons();
        }

        // Reports true once reached, including when no factory could be found for the reader.
        return true;

    }
}

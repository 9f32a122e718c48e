/*
 * Returns the bean factory behind a reader, a parser context or an XML reader context by testing
 * whether its registry is itself a factory. Each method reads the registry once and returns null,
 * not an exception, when the registry is not a factory.
 */
package norbetro.plugin.spring.support;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlReaderContext;

/**
 * Finds the bean factory behind a reader or parser context: its registry, where that is one.
 */
public abstract class BeanFactoryUtils {

    /**
     * This overload is narrower than the other two: a registry that is a BeanFactory but not a
     * DefaultListableBeanFactory also yields null here.
     */
    public static DefaultListableBeanFactory getBeanFactory(BeanDefinitionReader reader) {
        BeanDefinitionRegistry registry = reader.getRegistry();
        return registry instanceof DefaultListableBeanFactory ? (DefaultListableBeanFactory) registry : null;
    }

    public static BeanFactory getBeanFactory(ParserContext parserContext) {
        return asBeanFactory(parserContext.getRegistry());
    }

    public static BeanFactory getBeanFactory(XmlReaderContext readerContext) {
        return asBeanFactory(readerContext.getRegistry());
    }

    /**
     * Both context overloads share this check, so they accept any BeanFactory registry.
     */
    private static BeanFactory asBeanFactory(BeanDefinitionRegistry registry) {
        return registry instanceof BeanFactory ? (BeanFactory) registry : null;
    }
}

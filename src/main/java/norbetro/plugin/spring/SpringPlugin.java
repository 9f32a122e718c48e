/*
 * Spring hot reload support. start binds bytecode transformers to groups of Spring class names
 * through the shared IntegrationFactory instance. checkDependencies reports whether Spring is on
 * the class path at all. The bound classes cover bean factories, XML definition reading,
 * annotation post-processors, component scanning and web MVC handler mappings.
 */
package norbetro.plugin.spring;

import com.taobao.hotcode2.integration.IntegrationFactory;
import com.taobao.hotcode2.plugin.PreloadInstrumentPlugin;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import norbetro.plugin.spring.transformer.beans.AbstractBeanFactoryTransformer;
import norbetro.plugin.spring.transformer.beans.DefaultListableBeanFactoryTransformer;
import norbetro.plugin.spring.transformer.beans.XXXAnnotationBeanPostProcessorTransformer;
import norbetro.plugin.spring.transformer.beans.XmlBeanDefinitionReaderTransformer;
import norbetro.plugin.spring.transformer.beans.XmlReaderContextTransformer;
import norbetro.plugin.spring.transformer.context.ClassPathScanningCandidateComponentProviderTransformer;
import norbetro.plugin.spring.transformer.context.ComponentScanBeanDefinitionParserTransformer;
import norbetro.plugin.spring.transformer.webmvc.AbstractDetectingUrlHandlerMappingTransformer;
import norbetro.plugin.spring.transformer.webmvc.AbstractHandlerMappingTransformer;
import norbetro.plugin.spring.transformer.webmvc.AnnotationMethodHandlerAdapterTransformer;

/**
 * spring 热加载插件
 */
public class SpringPlugin implements PreloadInstrumentPlugin {

    /**
     * A fixed identifier string for this plugin, the only name the plugin reports about itself.
     */
    public String getName() {
        return "spring_plugin";
    }

    /**
     * Spring counts as present when BeanFactory, the root bean factory interface, can be found
     * through the given class loader resource path. Without it, none of the Spring classes named
     * in start can be there.
     */
    public boolean checkDependencies(ClassLoaderResourcePath classLoaderResource) {
        return classLoaderResource.isClassExisted("org.springframework.beans.factory.BeanFactory");
    }

    /**
     * Registers every transformer up front and never uses the targetClassLoader argument, so each
     * registration is made purely by fully qualified class name. Each call passes a new
     * transformer instance and an array of the names it applies to. Supporting another Spring
     * class means adding another addBytecodeTransformer call with its fully qualified name,
     * spelled exactly as in the Spring jar.
     */
    public void start(ClassLoader targetClassLoader) {

        // 下面列出需要做spring热加载兼容的类,
        // 添加字节码转换器

        // DefaultListableBeanFactory
        IntegrationFactory.getInstance().addBytecodeTransformer(new DefaultListableBeanFactoryTransformer(),
                new String[] { "org.springframework.beans.factory.support.DefaultListableBeanFactory" });

        // XmlBeanDefinitionReader
        IntegrationFactory.getInstance().addBytecodeTransformer(new XmlBeanDefinitionReaderTransformer(),
                new String[] { "org.springframework.beans.factory.xml.XmlBeanDefinitionReader" });

        // A single transformer may be bound to several classes. The annotation post-processor
        // entry below passes both the Autowired and the Common post-processor names to one shared
        // XXXAnnotationBeanPostProcessorTransformer instance.
        // AutowiredAnnotationBeanPostProcessor
        // CommonAnnotationBeanPostProcessor
        IntegrationFactory.getInstance().addBytecodeTransformer(
                new XXXAnnotationBeanPostProcessorTransformer(),
                new String[] { "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor",
                        "org.springframework.context.annotation.CommonAnnotationBeanPostProcessor" });

        // AbstractBeanFactory
        IntegrationFactory.getInstance().addBytecodeTransformer(new AbstractBeanFactoryTransformer(),
                new String[] { "org.springframework.beans.factory.support.AbstractBeanFactory" });

        // XmlReaderContext
        IntegrationFactory.getInstance().addBytecodeTransformer(new XmlReaderContextTransformer(),
                new String[] { "org.springframework.beans.factory.xml.XmlReaderContext" });

        // ComponentScanBeanDefinitionParser
        IntegrationFactory.getInstance().addBytecodeTransformer(new ComponentScanBeanDefinitionParserTransformer(),
                new String[] { "org.springframework.context.annotation.ComponentScanBeanDefinitionParser" });

        // ClassPathScanningCandidateComponentProvider
        IntegrationFactory.getInstance().addBytecodeTransformer(new ClassPathScanningCandidateComponentProviderTransformer(),
                new String[] { "org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider" });

        // AbstractDetectingUrlHandlerMapping
        IntegrationFactory.getInstance().addBytecodeTransformer(new AbstractDetectingUrlHandlerMappingTransformer(),
                new String[] { "org.springframework.web.servlet.handler.AbstractDetectingUrlHandlerMapping" });

        // AbstractHandlerMapping
        IntegrationFactory.getInstance().addBytecodeTransformer(new AbstractHandlerMappingTransformer(),
                new String[] { "org.springframework.web.servlet.handler.AbstractHandlerMapping" });
        // AnnotationMethodHandlerAdapter
        IntegrationFactory
                .getInstance()
                .addBytecodeTransformer(
                        new AnnotationMethodHandlerAdapterTransformer(),
                        new String[] { "org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter" });
    }
}

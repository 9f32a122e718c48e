/*
 * Checks the plug-in's name and dependency test, then uses reflection on classes Spring itself
 * loaded to confirm that each transformer's edit is present.
 */
package norbetro.plugin.spring;

import com.taobao.hotcode2.reloader.event.ClassReloaderListener;
import com.taobao.hotcode2.resource.ClassLoaderResourcePath;

import norbetro.plugin.spring.reload.MonitoredClassPathScanningCandidateComponentProvider;
import norbetro.plugin.spring.reload.SpringReloaderManager;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.web.servlet.handler.AbstractDetectingUrlHandlerMapping;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The host started the plug-in, whose transformers changed Spring's classes as they loaded.
 */
public class SpringPluginTest {

    @Test
    public void pluginStartsAndSpringClassesComeOutTransformed() throws Exception {
        SpringPlugin plugin = new SpringPlugin();
        assertEquals("spring_plugin", plugin.getName());
        // The test loader sees Spring, so the dependency check passes.
        assertTrue(plugin.checkDependencies(new ClassLoaderResourcePath(getClass().getClassLoader())));
        // A loader with no URLs and a null parent sees only bootstrap classes, so Spring is absent
        // and the check fails.
        assertFalse(plugin.checkDependencies(new ClassLoaderResourcePath(new URLClassLoader(new URL[0], null))));

        // A fresh factory already has a reloader, which shows that the edited constructor
        // registered it.
        assertNotNull(SpringReloaderManager.getBeanFactoryReloader(new DefaultListableBeanFactory()));
        // Spring's post-processors and adapter declare no such interface, so these checks pass
        // only on the edited classes.
        assertTrue(ClassReloaderListener.class.isAssignableFrom(AutowiredAnnotationBeanPostProcessor.class));
        assertTrue(ClassReloaderListener.class.isAssignableFrom(CommonAnnotationBeanPostProcessor.class));
        assertTrue(ClassReloaderListener.class.isAssignableFrom(AnnotationMethodHandlerAdapter.class));
        // The order is reversed: Spring's provider must now extend or implement the monitored
        // type.
        assertTrue(MonitoredClassPathScanningCandidateComponentProvider.class
                .isAssignableFrom(ClassPathScanningCandidateComponentProvider.class));
        assertNotNull(ComponentScanBeanDefinitionParser.class.getDeclaredMethod("reparse", Element.class, ParserContext.class));
        // detectHandlers is protected in Spring, so seeing it public shows the edit.
        assertTrue(Modifier.isPublic(AbstractDetectingUrlHandlerMapping.class.getDeclaredMethod("detectHandlers").getModifiers()));
        // getDeclaredField throws rather than returning null when the field is absent, so this
        // checks that the added field exists.
        assertNotNull(AbstractHandlerMapping.class.getDeclaredField("__lastRedetectTime"));
    }
}

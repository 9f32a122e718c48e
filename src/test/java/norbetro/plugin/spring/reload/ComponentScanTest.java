/*
 * Runs a file-based context with a component-scan over classes compiled at run time, then checks
 * what the first lookup after the throttle registers. A second test checks that the transformed
 * parser's scanner shares its class map.
 */
package norbetro.plugin.spring.reload;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.w3c.dom.Element;

import norbetro.plugin.spring.transformer.context.ComponentScanBeanDefinitionParserTransformer;

import static norbetro.plugin.spring.TestFiles.bump;
import static norbetro.plugin.spring.TestFiles.compile;
import static norbetro.plugin.spring.TestFiles.loader;
import static norbetro.plugin.spring.TestFiles.transformed;
import static norbetro.plugin.spring.TestFiles.waitPastThrottle;
import static norbetro.plugin.spring.TestFiles.writeBeans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each reload pass scans the component-scan packages again, for class files that are new or changed.
 */
public class ComponentScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String component(String name) {
        // Default bean names are the simple name with its first letter lowered, so Old is looked
        // up as old.
        return "package scanned; @org.springframework.stereotype.Component public class " + name + " {}";
    }

    @Test
    public void newComponentClassIsScannedOnTheNextPass() throws Exception {
        File classes = tmp.newFolder("classes");
        compile(classes, "scanned.Old", component("Old"));
        File xml = tmp.newFile("beans.xml");
        writeBeans(xml, "<context:component-scan base-package=\"scanned\"/>");
        // The context is built with refresh set to false, so the loader over the compiled folder
        // can be set before refresh.
        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false);
        context.setClassLoader(loader(classes));
        context.refresh();
        // This instance is kept to check identity after the pass.
        Object old = context.getBean("old");

        compile(classes, "scanned.Fresh", component("Fresh"));
        waitPastThrottle();
        // Fresh exists only as a new class file, so this lookup can find it only through the pass
        // that the throttle has let run.
        assertEquals("scanned.Fresh", context.getBean("fresh").getClass().getName());
        // The unchanged Old keeps its singleton; the pass does not replace it.
        assertSame(old, context.getBean("old"));

        // a class file seen before is registered again only once it changes
        ((DefaultListableBeanFactory) context.getBeanFactory()).removeBeanDefinition("old");
        waitPastThrottle();
        context.getBean("fresh");
        // Old.class is unchanged since the last pass, so its removed definition is not brought
        // back.
        assertFalse(context.containsBean("old"));
        // Moving the file's time forward without recompiling is enough to count as a change.
        bump(new File(classes, "scanned/Old.class"));
        waitPastThrottle();
        context.getBean("fresh");
        assertTrue(context.containsBean("old"));
        context.close();
    }

    /** A component-scan parser with no createScanner of its own: it makes its scanner in parse. */
    public static class Parser extends ComponentScanBeanDefinitionParser {
        public ClassPathBeanDefinitionScanner scanner;

        @Override
        public BeanDefinition parse(Element element, ParserContext parserContext) {
            scanner = new ClassPathBeanDefinitionScanner(parserContext.getRegistry());
            return null;
        }
    }

    @Test
    public void scannerMadeInParseGetsTheParsersClassMap() throws Exception {
        // The transformed class is not Parser as this test sees it, so it is used through the
        // BeanDefinitionParser interface and through reflection.
        Object parser = transformed(new ComponentScanBeanDefinitionParserTransformer(), Parser.class).newInstance();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(new SimpleBeanDefinitionRegistry());
        ((BeanDefinitionParser) parser).parse(null, new ParserContext(new XmlReaderContext(null, null, null, null, reader, null), null));
        Object scanner = ReflectionTestUtils.getField(parser, "scanner");
        // assertSame demands the very same map instance, not an equal copy.
        assertSame(ReflectionTestUtils.getField(parser, "_monitoredClasses"), ReflectionTestUtils.getField(scanner, "_monitoredClasses"));
    }
}

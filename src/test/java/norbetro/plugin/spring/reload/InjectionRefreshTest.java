/*
 * Compiles a class with an autowired field and a resource field, gets it as a prototype bean, then
 * recompiles it and asks the reloader to check it. Both post-processors' injectionMetadataCache
 * maps are read by reflection to see them cleared and later rebuilt.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.reloader.ReloaderFactory;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static norbetro.plugin.spring.TestFiles.compile;
import static norbetro.plugin.spring.TestFiles.loader;
import static norbetro.plugin.spring.TestFiles.writeBeans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

/**
 * The annotation post-processors drop their cached injection metadata when a class is reloaded.
 */
public class InjectionRefreshTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String injected(String version) {
        // greeting is filled by type from the only String bean. greeting2 has no bean of its name,
        // so @Resource falls back to type and also gets hello.
        return "package inject; public class Injected {"
                + " @org.springframework.beans.factory.annotation.Autowired public String greeting;"
                + " @javax.annotation.Resource public String greeting2;"
                + " public String toString() { return \"" + version + "\"; } }";
    }

    @Test
    public void reloadedClassGetsFreshInjectionMetadata() throws Exception {
        File classes = tmp.newFolder("classes");
        compile(classes, "inject.Injected", injected("v1"));
        File xml = tmp.newFile("beans.xml");
        writeBeans(xml, "<context:annotation-config/>"
                + "<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"hello\"/></bean>"
                + "<bean id=\"injected\" class=\"inject.Injected\" scope=\"prototype\"/>");
        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(new String[] { "file:" + xml.getPath() }, false);
        context.setClassLoader(loader(classes));
        context.refresh();

        Object bean = context.getBean("injected");
        assertEquals("hello", ReflectionTestUtils.getField(bean, "greeting"));
        Map<?, ?>[] caches = {
                cache(context, AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME),
                cache(context, AnnotationConfigUtils.COMMON_ANNOTATION_PROCESSOR_BEAN_NAME) };
        // The caches are keyed by bean name; these entries were made by the first getBean.
        Object[] before = { caches[0].get("injected"), caches[1].get("injected") };
        ReloaderFactory.getInstance().checkAndReload(bean.getClass());

        compile(classes, "inject.Injected", injected("v2"));
        // The recompile happened just before, so this check finds a changed class, and both caches
        // are then empty.
        ReloaderFactory.getInstance().checkAndReload(bean.getClass());
        assertNull(caches[0].get("injected"));
        assertNull(caches[1].get("injected"));

        bean = context.getBean("injected");
        assertEquals("v2", bean.toString());
        assertEquals("hello", ReflectionTestUtils.getField(bean, "greeting2"));
        for (int i = 0; i < caches.length; i++) {
            assertNotNull(caches[i].get("injected"));
            // A different metadata object proves it was rebuilt, not kept.
            assertNotSame(before[i], caches[i].get("injected"));
        }
        context.close();
    }

    private static Map<?, ?> cache(FileSystemXmlApplicationContext context, String postProcessor) {
        // The post-processor beans sit under AnnotationConfigUtils' names because the XML uses
        // annotation-config.
        return (Map<?, ?>) ReflectionTestUtils.getField(context.getBean(postProcessor), "injectionMetadataCache");
    }
}

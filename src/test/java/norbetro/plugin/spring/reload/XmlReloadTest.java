/*
 * Each test starts a context on one XML file, then edits or breaks the file, waits past the
 * throttle and looks at what the next lookup sees. The last test loads XML from memory instead of
 * from a file.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.integration.IntegrationFactory;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import static norbetro.plugin.spring.TestFiles.beans;
import static norbetro.plugin.spring.TestFiles.waitPastThrottle;
import static norbetro.plugin.spring.TestFiles.writeBeans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An XML file that a running context loaded is read again when it changes, and each
 * bean names the file that defined it.
 */
public class XmlReloadTest {

    /**
     * Defines who as world, so a reloaded bean using ${who} shows that the placeholder configurer
     * ran again.
     */
    private static final String CONFIGURER = "<bean class=\"org.springframework.beans.factory.config.PropertyPlaceholderConfigurer\">"
            + "<property name=\"properties\"><props><prop key=\"who\">world</prop></props></property></bean>";
    private static final String GREETING = "<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"hello\"/></bean>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File xml;
    private FileSystemXmlApplicationContext context;

    @Before
    public void start() throws Exception {
        xml = tmp.newFile("beans.xml");
        writeBeans(xml, CONFIGURER + GREETING);
        // This constructor refreshes at once, so each test starts with greeting set to hello.
        context = new FileSystemXmlApplicationContext("file:" + xml.getPath());
    }

    @After
    public void stop() {
        // The flag is shared by all tests. Setting it back here restores it even when
        // noReloadBeforeTheContainerIsStarted fails midway.
        IntegrationFactory.getInstance().setContainerStarted(true);
        context.close();
    }

    @Test
    public void editedXmlIsReadAgainIntoTheSameFactory() throws Exception {
        writeBeans(xml, CONFIGURER
                + "<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"hi\"/></bean>"
                + "<bean id=\"added\" class=\"java.lang.String\"><constructor-arg value=\"hello ${who}\"/></bean>");
        waitPastThrottle();
        // This lookup both reloads and returns the redefined greeting.
        assertEquals("hi", context.getBean("greeting"));
        // This is asked before any getBean of added, so the singleton must have been made by the
        // reload itself.
        assertTrue(context.getBeanFactory().containsSingleton("added"));
        assertEquals("hello world", context.getBean("added"));
    }

    @Test
    public void beanNamesTheXmlFileThatDefinedIt() {
        assertEquals(xml.getAbsolutePath(), SpringReloaderManager.getMonitorResource("greeting", context.getBeanFactory()).toString());
        assertNull(SpringReloaderManager.getMonitorResource("missing", context.getBeanFactory()));
    }

    @Test
    public void brokenXmlFailsTheLookupThatReloadsAndKeepsTheBeans() throws Exception {
        // A truncated element is not well-formed XML.
        writeBeans(xml, "<bean id=\"greeting\"");
        waitPastThrottle();
        try {
            context.getBean("greeting");
            fail("a broken XML file must fail the reload");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to doReload spring config"));
        }
        // The next lookup does not throw and still sees the definitions from before the break.
        assertEquals("hello", context.getBean("greeting"));
    }

    @Test
    public void noReloadBeforeTheContainerIsStarted() throws Exception {
        IntegrationFactory.getInstance().setContainerStarted(false);
        writeBeans(xml, "<bean id=\"greeting\" class=\"java.lang.String\"><constructor-arg value=\"hi\"/></bean>");
        waitPastThrottle();
        // While the container is not started, the change is left alone.
        assertEquals("hello", context.getBean("greeting"));
        IntegrationFactory.getInstance().setContainerStarted(true);
        // Once the container is started, the very next lookup reloads, with no second wait.
        assertEquals("hi", context.getBean("greeting"));
    }

    @Test
    public void resourceThatIsNotAFileIsNeitherWatchedNorMapped() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // A ByteArrayResource has no file behind it, yet its beans still load.
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource(beans(GREETING).getBytes()));
        assertEquals("hello", factory.getBean("greeting"));
        // Nothing maps the bean to a file.
        assertNull(SpringReloaderManager.getMonitorResource("greeting", factory));
    }
}

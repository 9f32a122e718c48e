/*
 * Starts a DispatcherServlet on a temporary XML file and drives it with mock GET requests,
 * returning the status and body as one string. The tests add handler definitions to the running
 * context, make a redetect fail and recompile a controller. The last test edits an adapter class
 * directly with its transformer.
 */
package norbetro.plugin.spring.transformer.webmvc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.taobao.hotcode2.reloader.event.ClassReloaderEvent;
import com.taobao.hotcode2.reloader.event.ClassReloaderListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter;

import static norbetro.plugin.spring.TestFiles.compile;
import static norbetro.plugin.spring.TestFiles.loader;
import static norbetro.plugin.spring.TestFiles.transformed;
import static norbetro.plugin.spring.TestFiles.waitPastThrottle;
import static norbetro.plugin.spring.TestFiles.writeBeans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * A running DispatcherServlet finds handlers added at run time and serves edited
 * controllers as they now are.
 */
@SuppressWarnings("deprecation")
public class WebMvcTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Hello implements HttpRequestHandler {
        public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            // The handler writes its simple class name, so a body of Hello or Other shows which
            // class served the request.
            response.getWriter().write(getClass().getSimpleName());
        }
    }

    public static class Other extends Hello {
    }

    private DispatcherServlet start(String beans, ClassLoader loader) throws Exception {
        File xml = tmp.newFile();
        writeBeans(xml, beans);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The servlet's context takes its bean class loader from the thread, so classes compiled
        // into a folder resolve only while this loader is set.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            DispatcherServlet servlet = new DispatcherServlet();
            servlet.setContextConfigLocation("file:" + xml.getPath());
            servlet.init(new MockServletConfig());
            return servlet;
        } finally {
            // The loader is restored in finally, so a failing init does not leave the test thread
            // on the wrong loader.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static String get(DispatcherServlet servlet, String path) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(new MockHttpServletRequest("GET", path), response);
        // The result is the status, a space, then the body: a 404 with no body gives 404 followed
        // by a space.
        return response.getStatus() + " " + response.getContentAsString();
    }

    private static BeanDefinitionRegistry registry(DispatcherServlet servlet) {
        // The cast relies on the web context being configurable and its factory being a registry,
        // as the default XML web context's is.
        return (BeanDefinitionRegistry) ((ConfigurableApplicationContext) servlet.getWebApplicationContext()).getBeanFactory();
    }

    @Test
    public void handlerAddedAtRunTimeGetsItsUrl() throws Exception {
        // Bean names that start with a slash are mapped as URLs by DispatcherServlet's default
        // bean-name handler mapping.
        DispatcherServlet servlet = start("<bean name=\"/hello\" class=\"" + Hello.class.getName() + "\"/>", getClass().getClassLoader());
        waitPastThrottle();
        assertEquals("200 Hello", get(servlet, "/hello"));
        registry(servlet).registerBeanDefinition("/added", new RootBeanDefinition(Other.class));
        assertEquals("404 ", get(servlet, "/added"));
        waitPastThrottle();
        // After the wait, /added is mapped by its bean name and Other serves it.
        assertEquals("200 Other", get(servlet, "/added"));
    }

    @Test
    public void failingRedetectIsLoggedAndCurrentMappingsServe() throws Exception {
        DispatcherServlet servlet = start("<bean name=\"/hello\" class=\"" + Hello.class.getName() + "\"/>", getClass().getClassLoader());
        // This replaces the /hello definition with another class, so redetecting tries to map
        // /hello to a second handler, which Spring's URL mapping refuses.
        registry(servlet).registerBeanDefinition("/hello", new RootBeanDefinition(Other.class));
        waitPastThrottle();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The failure is logged to System.err, which is captured here and restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            // The mapping made at start still serves Hello.
            assertEquals("200 Hello", get(servlet, "/hello"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("Failed to re detect url handler mapping."));
    }

    private static String controller(String body) {
        return "package web; @org.springframework.stereotype.Controller public class Hi {"
                + " @org.springframework.web.bind.annotation.RequestMapping(\"/hi\")"
                + " public void hi(java.io.Writer out) throws java.io.IOException { out.write(\"" + body + "\"); } }";
    }

    @Test
    public void editedControllerIsServedAsItNowIs() throws Exception {
        File classes = tmp.newFolder("classes");
        compile(classes, "web.Hi", controller("v1"));
        DispatcherServlet servlet = start("<bean class=\"web.Hi\"/><bean class=\""
                + AnnotationMethodHandlerAdapter.class.getName() + "\"/>", loader(classes));
        assertEquals("200 v1", get(servlet, "/hi"));
        Map<?, ?> resolvers = (Map<?, ?>) ReflectionTestUtils.getField(
                servlet.getWebApplicationContext().getBean(AnnotationMethodHandlerAdapter.class), "methodResolverCache");
        // Hi is the only controller, so the map holds one entry.
        Object resolver = resolvers.values().iterator().next();

        compile(classes, "web.Hi", controller("v2"));
        // There is no wait here: the recompiled class is served at once.
        assertEquals("200 v2", get(servlet, "/hi"));
        // A new resolver object shows that the cache entry for Hi was dropped and rebuilt.
        assertNotSame(resolver, resolvers.values().iterator().next());
    }

    /** An adapter that has only one of the two caches the listener drops. */
    public static class Adapter {
        Map<Class<?>, Object> methodResolverCache = new HashMap<Class<?>, Object>();
    }

    @Test
    public void adapterWithoutBothCachesTakesReloadEvents() throws Exception {
        // The cast works because the interface comes from the parent loader, which this test
        // shares.
        ClassReloaderListener adapter = (ClassReloaderListener) transformed(new AnnotationMethodHandlerAdapterTransformer(), Adapter.class).newInstance();
        // The test passes if the call returns without throwing, even though the second cache is
        // absent.
        adapter.onClassEvent(ClassReloaderEvent.CLASS_RELOADED, Hello.class);
    }
}

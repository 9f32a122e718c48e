/*
 * Helpers shared by the reload tests. They write and compile files and push timestamps forward.
 * They also build Spring XML, make loaders over a classes folder, and define a transformer's
 * output as a separate class.
 */
package norbetro.plugin.spring;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import com.taobao.hotcode2.integration.BytecodeTransformer;

import org.springframework.util.StreamUtils;

import static org.junit.Assert.assertEquals;

/**
 * Writes the files that the tests change while a context runs: each write moves the file's time
 * on, as an editor or a compiler would.
 */
public class TestFiles {

    public static void write(File file, String text) throws IOException {
        // mkdirs lets callers name files in folders that do not exist yet, such as the src tree
        // used by compile.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        bump(file);
    }

    public static void bump(File file) {
        // Adds to the file's own time rather than setting it from the clock. A file written at 10
        // 000 ms ends at 12 000 ms, and a further bump makes it 14 000 ms.
        file.setLastModified(file.lastModified() + 2000);
    }

    public static void writeBeans(File file, String beans) throws IOException {
        write(file, beans(beans));
    }

    /** A Spring XML document holding the given bean elements. */
    public static String beans(String beans) {
        return "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:context=\"http://www.springframework.org/schema/context\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd\">"
                + beans + "</beans>";
    }

    /** Compiles one class into the classes folder, against the test class path. */
    public static void compile(File classes, String className, String source) throws IOException {
        // The source goes in a src folder beside classes, mirroring the package path: scanned.Old
        // becomes src/scanned/Old.java.
        File java = new File(classes.getParentFile(), "src/" + className.replace('.', '/') + ".java");
        write(java, source);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
                "-cp", System.getProperty("java.class.path"), "-d", classes.getPath(), java.getPath()));
        // The class file is bumped too, so a recompile within the same second as the last one
        // still looks changed.
        bump(new File(classes, className.replace('.', '/') + ".class"));
    }

    public static ClassLoader loader(File classes) throws IOException {
        // The parent is the test loader, so Spring and the plug-in resolve there and only the
        // folder's classes are new. Each call gives a different loader.
        return new URLClassLoader(new URL[] { classes.toURI().toURL() }, TestFiles.class.getClassLoader());
    }

    /** The class as the transformer makes it, defined in a loader of its own. */
    public static Class<?> transformed(BytecodeTransformer transformer, final Class<?> type) throws IOException {
        final byte[] bytes = transformer.transform(type.getClassLoader(), type.getName(), StreamUtils.copyToByteArray(
                type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")));
        return new ClassLoader(type.getClassLoader()) {
            Class<?> define() {
                // defineClass does not delegate to the parent, so the result is a second class of
                // the same name, distinct from type.
                return defineClass(type.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }

    /** Waits past the one-second throttle of the reload checks. */
    public static void waitPastThrottle() throws InterruptedException {
        Thread.sleep(1100);
    }
}

/*
 * Holds what is needed to rerun one component-scan element: the parser, the XML element and its
 * ParserContext. doScan calls a reparse method on the parser by reflection. markScanning and
 * markScanned bracket an ongoing scan so that doScan skips it while one is in progress.
 */
package norbetro.plugin.spring.reload;

import com.taobao.hotcode2.HotCodeSDKLogger;
import com.taobao.hotcode2.logging.Tag;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.w3c.dom.Element;

@SuppressWarnings("rawtypes")
public class ComponentScanner {
    private ComponentScanBeanDefinitionParser parser;
    private Element                                    element;
    private ParserContext                              parserContext;
    private AtomicBoolean                              isScanning   = new AtomicBoolean(false);
    /**
     * Looked up once, when the class loads. If the lookup fails, the stack trace is printed and
     * this stays null, so each later doScan fails inside its try and logs the error.
     */
    private static Method                              reparseMethod = null;

    static {
        try {
            reparseMethod = ComponentScanBeanDefinitionParser.class.getDeclaredMethod("reparse", Element.class, ParserContext.class);
            HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Success to get reparse method " + reparseMethod);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("unchecked")
    public ComponentScanner(ComponentScanBeanDefinitionParser parser, Element element,
                            ParserContext parserContext){
        this.parser = parser;
        this.element = element;
        this.parserContext = parserContext;
    }

    public ParserContext getParserContext() {
        return parserContext;
    }

    /**
     * compareAndSet makes both markers idempotent: repeated calls leave the flag as it is.
     */
    public void markScanning(){
        isScanning.compareAndSet(false, true);
    }
    
    public void markScanned(){
        isScanning.compareAndSet(true, false);
    }

    /**
     * Does nothing without a context or while a scan is marked. Every failure, including
     * exceptions thrown by reparse itself, is logged rather than thrown.
     */
    public void doScan() {
        try {
            ParserContext context = getParserContext();
            if (context != null) {
                if (!isScanning.get()) {
                    reparseMethod.invoke(parser, element, context);
                    HotCodeSDKLogger.getLogger().info(Tag.SPRING, "Success to reparse for " + parser);
                }
            }
        } catch (Exception e) {
            HotCodeSDKLogger.getLogger().error(Tag.SPRING, "Failed to reparse for " + parser, e);
        }
    }

}

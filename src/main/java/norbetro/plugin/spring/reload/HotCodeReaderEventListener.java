/*
 * Spring reader event listener that passes every event on to an optional delegate. It also maps
 * each registered bean name to the XML resource it was read from. The mapping uses the reader
 * context set through setContext, so that call must come before components are registered for the
 * mapping to find the right file.
 */
package norbetro.plugin.spring.reload;

import org.springframework.beans.factory.parsing.AliasDefinition;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.parsing.ComponentDefinition;
import org.springframework.beans.factory.parsing.DefaultsDefinition;
import org.springframework.beans.factory.parsing.ImportDefinition;
import org.springframework.beans.factory.parsing.ReaderEventListener;
import org.springframework.beans.factory.xml.XmlReaderContext;

public class HotCodeReaderEventListener implements ReaderEventListener {

    private XmlReaderContext readerContext;
    private ReaderEventListener delegate;

    /**
     * The delegate may be null; then events are used only for the bean name mapping.
     */
    public HotCodeReaderEventListener(ReaderEventListener delegate){
        this.delegate = delegate;
    }

    public void setContext(XmlReaderContext context) {
        this.readerContext = context;
    }

    @Override
    public void defaultsRegistered(DefaultsDefinition defaultsDefinition) {
        if (delegate != null) {
            delegate.defaultsRegistered(defaultsDefinition);
        }
    }

    @Override
    public void componentRegistered(ComponentDefinition componentDefinition) {
        if (delegate != null) {
            delegate.componentRegistered(componentDefinition);
        }
        // Only bean components carry a single bean name. Other component definitions are forwarded
        // but not mapped.
        if (componentDefinition instanceof BeanComponentDefinition) {
            BeanComponentDefinition beanCd = (BeanComponentDefinition) componentDefinition;
            SpringReloaderManager.registerBeanResourceMapping(beanCd.getBeanName(), readerContext);
        }
    }

    @Override
    public void aliasRegistered(AliasDefinition aliasDefinition) {
        if (delegate != null) {
            delegate.aliasRegistered(aliasDefinition);
        }
    }

    @Override
    public void importProcessed(ImportDefinition importDefinition) {
        if (delegate != null) {
            delegate.importProcessed(importDefinition);
        }
    }

}

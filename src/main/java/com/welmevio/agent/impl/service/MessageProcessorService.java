/*
 * Routes each message to another service chosen by its type, using a type-to-service-name table
 * built from the "processors" configuration in onInit. Asynchronous and synchronous processing
 * both resolve the target through getMessageProcessor. Types with no entry fall back to the
 * "[NOTPROCESSED]" entry, and the message is dropped with a warning when neither entry exists.
 */
package com.welmevio.agent.impl.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.message.SynchronousMessageService;
import net.ihg.framework.service.ServiceConfigurationError;
import net.ihg.framework.service.ServiceManager;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class MessageProcessorService extends AbstractService implements MessageService, SynchronousMessageService {

    protected static final ClassLog log = ClassLogFactory.getLog("welmevio.services");
    private Map<String, String> processors;

    @Override
    public void onInit() {
        try {
            super.onInit();
            ConfigurationHelper ch = this.getConfigurationHelper();

            processors = new HashMap<String, String>();

            // Each entry supplies a "type" and a "service" name. For a repeated type the later
            // entry replaces the earlier one.
            List l = ch.getList("processors", "processor");
            if (l != null) {
                Iterator<Map> it = l.iterator();
                while (it.hasNext()) {
                    Map m = it.next();
                    String type = (String) m.get("type");
                    String serviceName = (String) m.get("service");
                    processors.put(type, serviceName);
                }
            }

            log.debug("MessagingService processors map: " + processors);
        } catch (Exception ex) {
            // Any failure while reading the configuration, including a non-String value, is
            // rethrown as a configuration error.
            throw new ServiceConfigurationError(this.getClass().getName() + " configuration error", ex);
        }
    }

    @Override
    public void processMessage(Message message) {
        MessageService ms = this.getMessageProcessor(message);
        if (ms != null) {
            ms.processMessage(message);
        }
    }

    @Override
    public Message processMessageSynchronous(Message message) {
        MessageService ms = this.getMessageProcessor(message);

        // No processor was found; getMessageProcessor has already logged the reason.
        if (ms == null) {
            return null;
        }
        // A target that only supports asynchronous processing cannot return a reply, so null is
        // returned after a warning.
        if (!(ms instanceof SynchronousMessageService)) {
            log.warn("Service '" + ms.getServiceName() + "' is not synchronous. Unable to process message: " + message.toXMap());
            return null;
        } else {
            return ((SynchronousMessageService) ms).processMessageSynchronous(message);
        }
    }

    /**
     * A null message throws, while a type with no service, even after the fallback, returns null.
     * A configured name the ServiceManager cannot resolve also returns null after a warning.
     */
    private MessageService getMessageProcessor(Message message) {
        if (message == null) {
            throw new NullPointerException("message is null");
        }
        String messageType = message.getType();
        String serviceName = processors.get(messageType);
        if (serviceName == null) {
            serviceName = processors.get("[NOTPROCESSED]");
        }
        if (serviceName == null) {
            log.warn("Received message without an associated processor. Message Map is: " + message.toXMap());
            return null;
        }

        MessageService ms = (MessageService) ServiceManager.getGlobal().getService(serviceName);

        if (ms == null) {
            log.warn("Could not get the service '" + serviceName + "' when processing message: " + message.toXMap());
        }

        return ms;
    }
}

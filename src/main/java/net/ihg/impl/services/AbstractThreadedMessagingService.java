package net.ihg.impl.services;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.framework.service.ServiceManager;

/**
 * Hands messages on to another service ("target": a service name) on a worker thread of its own,
 * in the order they were sent. Setting "queueSize" bounds the pending messages (default 1000;
 * when full a message is dropped with a warning).
 */
public abstract class AbstractThreadedMessagingService extends AbstractService {

	private BlockingQueue<Object[]> queue;
	private String target;
	private Thread worker;

	public void onInit() {
		super.onInit();
		target = getConfigurationHelper().getString("target");
		queue = new LinkedBlockingQueue<Object[]>(getConfigurationHelper().getInt("queueSize", 1000));
	}

	/**
	 * Queues the message for the service named to (null: the configured target); headers and
	 * context are handed on unchanged and not used here; a positive delay (ms) postpones the
	 * delivery.
	 */
	protected void sendMessage(Message message, String to, Map<String, Object> headers, Object context, long delay) {
		if (!queue.offer(new Object[] { message, to != null ? to : target, delay > 0 ? System.currentTimeMillis() + delay : 0L })) {
			log.warn(getServiceName() + ": queue full, message dropped: " + message.getType());
		}
	}

	public synchronized void start() {
		if (worker == null) {
			worker = new Thread(this::dispatch, getServiceName() + "-dispatcher");
			worker.setDaemon(true);
			worker.start();
		}
		super.start();
	}

	public synchronized void stop() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		super.stop();
	}

	private void dispatch() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Object[] item = queue.take();
				long wait = (Long) item[2] - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				MessageService ms = item[1] == null ? null : (MessageService) ServiceManager.getGlobal().getService((String) item[1]);
				if (ms == null) {
					log.warn(getServiceName() + ": no service '" + item[1] + "' for message " + ((Message) item[0]).getType());
				} else {
					ms.processMessage((Message) item[0]);
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				log.error(getServiceName() + ": message delivery failed: " + e.getMessage(), e);
			}
		}
	}
}

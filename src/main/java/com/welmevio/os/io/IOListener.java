package com.welmevio.os.io;

import java.util.Collection;

/**
 * Receives the events of a GPIO management.
 */
public interface IOListener {

	void notify(IOEvent event);

	void notify(Collection<IOEvent> events);

	void notifyGPI(Collection<IOGPIEvent> events);

	void notifyADC(Collection<IOADCEvent> events);
}

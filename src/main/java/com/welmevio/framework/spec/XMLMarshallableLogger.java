package com.welmevio.framework.spec;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A DataLogger of marshallable objects (messages, inventories).
 */
public interface XMLMarshallableLogger extends DataLogger<XMLMarshallable> {
}

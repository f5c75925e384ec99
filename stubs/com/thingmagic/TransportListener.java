// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** Sees every frame sent to (tx) and received from the module. */
public interface TransportListener {

	void message(boolean tx, byte[] data, int timeout);
}

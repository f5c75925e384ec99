// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** The serial line to the module. */
public interface SerialTransport {

	int getBaudRate();

	void setBaudRate(int rate) throws ReaderException;
}

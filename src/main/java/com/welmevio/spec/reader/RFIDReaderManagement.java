/*
 * Declares the contract of the reader registry: readers are stored and fetched by address string
 * and listed through an iterator of addresses, and the same object builds reader events and
 * antenna ports, so callers need no concrete classes.
 */
package com.welmevio.spec.reader;

import java.util.Iterator;
import java.util.List;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.AntennaConf;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;

/**
 * Registry of the readers by address; builds their events and antenna ports.
 */
public interface RFIDReaderManagement {

	public void addReader(String ip, RFIDReader reader);

	public RFIDReader getReaderForIP(String ip);

	public Iterator<String> getReadersIPs();

	public RFIDDeviceCallback.Event createEvent(RFIDDeviceCallback.Event.EventType type, List<TagDataX> reads);

	public Antenna createPort(Identifiable controller, int readerPort, int muxPort, int muxPort2, int dir, Location loc, AntennaConf conf);
}

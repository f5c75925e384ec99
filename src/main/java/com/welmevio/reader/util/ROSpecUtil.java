/*
 * Builds LLRP LTK parameter lists for readers: one antenna configuration per listed antenna, and
 * GPO write data from a port number, a flag array, a single line or a reset. Every list gets GPO
 * ports numbered from 1, and each call returns a new list.
 */
package com.welmevio.reader.util;

import java.util.ArrayList;
import java.util.List;

import net.ihg.util.ConfigurationHelper;

import org.llrp.ltk.generated.parameters.AntennaConfiguration;
import org.llrp.ltk.generated.parameters.GPOWriteData;
import org.llrp.ltk.generated.parameters.RFReceiver;
import org.llrp.ltk.generated.parameters.RFTransmitter;
import org.llrp.ltk.types.Bit;
import org.llrp.ltk.types.UnsignedShort;

public class ROSpecUtil {
	/**
	 * Both values are read once at class load from the global configuration, falling back to 80
	 * and 0.
	 */
	private static final int TAG_POPULATION;
	private static final int TAG_TRANSIT_TIME;

	static {
		TAG_POPULATION = ConfigurationHelper.getGlobal().getInt("tagPopulation", 80);
		TAG_TRANSIT_TIME = ConfigurationHelper.getGlobal().getInt("tagTransitTime", 0);
	}
	
	public static List<AntennaConfiguration> getAntennaConfigurationList(int[] antennas, int power, int sensitivity) {
		List<AntennaConfiguration> r = new ArrayList<AntennaConfiguration>();
		for (int i = 0; i < antennas.length; i++) {
			int antenna = antennas[i];
			AntennaConfiguration ac = new AntennaConfiguration();
			// Integer.MIN_VALUE means no power was given. The configuration then carries only the
			// antenna ID, with no transmitter or receiver, and sensitivity is ignored.
			if (power != Integer.MIN_VALUE) {
				RFTransmitter rfTransmitter = new RFTransmitter();
				rfTransmitter.setTransmitPower(new UnsignedShort(power));
				// Hop table and channel index are fixed at 1 for every antenna.
				rfTransmitter.setHopTableID(new UnsignedShort(1));
				rfTransmitter.setChannelIndex(new UnsignedShort(1));
				ac.setRFTransmitter(rfTransmitter);
				RFReceiver rFReceiver = new RFReceiver();
				rFReceiver.setReceiverSensitivity(new UnsignedShort(sensitivity));
				ac.setRFReceiver(rFReceiver);
			}
			ac.setAntennaID(new UnsignedShort(antenna));
			r.add(ac);

		}
		return r;
	}

	public static List<GPOWriteData> getGPOWriteDataList(int port, int gpio) {
		if (port > 0) {
			port -= 1;
		}
		int[] b = new int[gpio];

		// split the zero-based port number into one bit per GPO line
		for (int i = 0; i < gpio; i++) {
			b[i] = (port >> i) & 1;
		}

		List r = new ArrayList();

		for (int i = 0; i < gpio; i++) {
			GPOWriteData wd = new GPOWriteData();
			wd.setGPOPortNumber(new UnsignedShort(i + 1));
			Bit data = new Bit(b[i]);
			wd.setGPOData(data);
			r.add(wd);
		}
		return r;
	}

	public static List<GPOWriteData> getGPOWriteDataList(boolean[] gpio) {
		List r = new ArrayList();
		int port = 1;
		for (boolean b : gpio) {
			GPOWriteData wd = new GPOWriteData();
			wd.setGPOPortNumber(new UnsignedShort(port++));
			Bit data = new Bit(b);
			wd.setGPOData(data);
			r.add(wd);
		}
		return r;
	}

	public static List<GPOWriteData> getGPOWriteDataList(int line, boolean high) {
		List r = new ArrayList();
		GPOWriteData wd = new GPOWriteData();
		wd.setGPOPortNumber(new UnsignedShort(line));
		Bit data = new Bit(high);
		wd.setGPOData(data);
		r.add(wd);
		return r;
	}

	public static List<GPOWriteData> getGPOWriteDataListReset(int numPorts) {
		List r = new ArrayList();
		for (int i=0; i<numPorts; i++) {
			GPOWriteData wd = new GPOWriteData();
			wd.setGPOPortNumber(new UnsignedShort(i + 1));
			Bit data = new Bit(0);
			wd.setGPOData(data);
			r.add(wd);
		}
		
		return r;
	}
}

package com.welmevio.spec.model;

import com.welmevio.util.math.MeasureStats;

/**
 * Per-antenna location indicators of one tag. Antennas are keyed by an index that packs reader
 * port, mux1 and mux2 one byte each.
 */
public interface LocationDataContainer {

	/** Selects the antennas of a zone. */
	interface AntennaFilter {
		boolean containsAntenna(int port, int mux1, int mux2);
	}

	default int getAntennaIndex(int port, int mux1, int mux2) {
		return ((port & 0xff) << 16) | ((mux1 & 0xff) << 8) | (mux2 & 0xff);
	}

	default int getPort(int antennaIndex) {
		return (antennaIndex >> 16) & 0xff;
	}

	default int getMux1(int antennaIndex) {
		return (antennaIndex >> 8) & 0xff;
	}

	default int getMux2(int antennaIndex) {
		return antennaIndex & 0xff;
	}

	double getIndicator(int port, int mux1, int mux2);

	MeasureStats getStatistics();

	MeasureStats getStatistics(AntennaFilter zone);

	boolean isAntennaInrange(int port, int mux1, int mux2, AntennaFilter filter, int percentage);

	int getLocationAntennaIndex();
}

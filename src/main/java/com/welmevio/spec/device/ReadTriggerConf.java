package com.welmevio.spec.device;

import java.util.List;
import java.util.Map;

/**
 * Settings of a read trigger: the antennas read for each trigger input, the read time and
 * whether a read is a single shot.
 */
public interface ReadTriggerConf {

	public Map<String, List<Integer>> getAntennaMap();

	public int getOnTime();

	public boolean isSingleShot();

	public boolean isSensorPair(String gpis);

	public String toJSON();
}

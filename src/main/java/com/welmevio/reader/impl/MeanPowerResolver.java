/*
 * Picks, for each read event, the antenna entry with the highest score from read count and signal
 * strength. It then turns each event into located tag data at that antenna's location. The first
 * loop collects one chosen index per event, in order, and the second loop pairs the indexes back
 * with the events by position. Events whose antenna lookup gives null, or whose antenna has no
 * location, are left out, so the output can be shorter than the input.
 */
package com.welmevio.reader.impl;

import com.welmevio.agent.util.AgentUtil;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.spec.reader.InventoryResolver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public class MeanPowerResolver extends InitializableBase implements
		InventoryResolver {
	
	private static ClassLog log = ClassLogFactory
			.getLog("MeanPowerResolver");

	/**
	 * Exponents for read count and RSSI, taken from the "read" and "power" keys of the "weights"
	 * map. Both default to 1 and are clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
	 */
	private double readWeight;
	private double powerWeight;
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		
		Map m = ch.getMap("weights");
		
		readWeight = ObjectHelper.getBigDecimal("read", m, new BigDecimal("1")).doubleValue();
		if (readWeight > 1d) readWeight = 1d;
		else if (readWeight < 0d) readWeight = 0d;
		
		powerWeight = ObjectHelper.getBigDecimal("power", m, new BigDecimal("1")).doubleValue();
		if (powerWeight > 1d) powerWeight = 1d;
		else if (powerWeight < 0d) powerWeight = 0d;
		
	}
	
	/** Maps a list of events (reader and a tag) to a reader,antenna,tag
	 */
	@Override
	public List<LocatedTagData> resolve(List<ReadEvent> events) {
		List<LocatedTagData> inventory = new ArrayList<LocatedTagData>();
		try {
			List<Integer> resolvers = new ArrayList<Integer>();
	
			for (ReadEvent re : events) {
				int candidate = -1;
				double meanPower = Double.NEGATIVE_INFINITY;
				TagData tagData = re.getFirst();
				int i=0;
				while (i < tagData.getLength()) {
					Integer readCount = (Integer) tagData.getDataForId(
									TagDataValueId.READ_COUNT, i);
					// A missing read count is treated as a single read.
					if (readCount == null) {
						readCount = 1;
					}
					Double rssi = ObjectHelper.figureOutDouble(tagData
							.getDataForId(TagDataValueId.RSSI, i),
							Double.NEGATIVE_INFINITY);
					
					// An entry with no usable RSSI is skipped and cannot become the candidate.
					if (rssi == null || Double.isNaN(rssi)) {
						i++;
						continue;
					}
	
					// Converts RSSI from dB to a linear scale and multiplies it by the weighted
					// read count. Example with both weights at 1: four reads at -60 score 4 ×
					// 10^-6, while one read at -50 scores 10^-5, so the single stronger read wins.
					double tmp = Math.pow(readCount,readWeight)
							* Math.pow(10d, (rssi*powerWeight)/10d);
					
					if (tmp > meanPower) {
						candidate = i;
						meanPower = tmp;
					}
					i++;
				}
		
				
				// If no entry was scored, index 0 is used when the tag has any entries; otherwise
				// -1 goes on to the antenna lookup.
				if (candidate == -1) {
					log.warn("resolve() unable to resolve best antenna for: "+re.getEPC()
							+" re["+re.getFirst().isActive()+"] size: "+re.getFirst().getLength());
					if (tagData.getLength() > 0) {
						candidate = 0;
					}
				}
				
				resolvers.add(candidate);
			}
	
			for (int i = 0; i < events.size(); i++) {
				Integer layer = resolvers.get(i);
	
				ReadEvent re = events.get(i);
		
				Antenna antenna = AgentUtil.getAntenna(re, layer);
				
				if (antenna != null) {
		
					Location l = antenna.getLocation();
		
					if (l == null) {
						log.error("MeanPowerResolver. No location is configured "
										+ "for antenna/mux: " + antenna);
						log.error("MeanPowerResolver. Skipping read event: " + re);
					} else {
						LocatedTagData ltd = WelmevioObjectFactory.getGlobal().createLocatedTagData(
								re.getFirst(), antenna, l);
		
						inventory.add(ltd);
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return inventory;
	}
}

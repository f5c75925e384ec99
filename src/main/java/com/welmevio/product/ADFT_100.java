/*
 * Configures a reader device that, when configuration supplies no antennas, creates antenna 1 and
 * then one antenna per configured slave, with the slave count capped at three.
 */
package com.welmevio.product;

import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Location;
import com.welmevio.util.ReaderUtil;

import net.ihg.util.ConfigurationHelper;

public class ADFT_100 extends ADRD_M4_100Support {
	private int slaves;
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = this.getConfigurationHelper();

		// By default it comes with a single antenna
		this.slaves = ch.getInt("slaves", 0);
		if (this.antennas.size() == 0) {
			Antenna ant = ReaderUtil.createAntenna(this.getReader(), 1, 0,
					0, 0, new Location(0L, 0L, 0L, ""), null);
			this.antennas.add(ant);
			if(this.slaves > 3){
				log.warn("ADFT: invalid number of slaves configured " + this.slaves + ". Maximum allowed: 3.");
				this.slaves = 3;
			}
			// one extra antenna per slave, numbered from 2 upwards
			while (this.slaves-- > 0) {
				// The post-decrement numbers antennas downwards: with slaves=2 the test sees 2 and
				// then 1, so it creates ids 3 then 2, and leaves the field at -1.
				ant = ReaderUtil.createAntenna(this.getReader(), slaves + 2, 0,
						0, 0, new Location(0L, 0L, 0L, ""), null);
				this.antennas.add(ant);
			}
		}
	}



}

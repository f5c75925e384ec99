/*
 * Holds one integer setting, calTimeSecs, for a message-handling service. onInit reads it from
 * configuration, and toXMap and fromXMap carry it in the serialized map alongside the superclass's
 * own entries. start and stop only defer to the superclass.
 */
package com.welmevio.product.adcl;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class TagDirectionService  extends AbstractService implements MessageService, XMLMarshallable {

	private static final int DEF_CAL_TIME_SECS = 30;
	private int calTimeSecs;
	
	public TagDirectionService() {
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		// Falls back to DEF_CAL_TIME_SECS, 30 seconds, when the configuration gives no calTimeSecs
		// value.
		calTimeSecs = ch.getInt("calTimeSecs", DEF_CAL_TIME_SECS);
	}

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	
	@Override
	public void processMessage(Message message) {
	}
	
	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		// Written under the same key that fromXMap reads, so a map from toXMap restores the same
		// value.
		XMLMarshallableUtil.setInt(m, "calTimeSecs", calTimeSecs);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		calTimeSecs = XMLMarshallableUtil.getInt(m, "calTimeSecs");
	}

}

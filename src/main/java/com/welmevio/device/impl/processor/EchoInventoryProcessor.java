/*
 * Logs each inventory through ProcessorUtil.echoReads, using the inherited debug, verbose and
 * encoding flags plus onlyTags and an optional ContextTagFilter from configuration. It then hands
 * the same inventory to the slave. Echo only runs when enabled, but forwarding happens either way.
 * The async path also times the echo and warns about slow runs. Encoding round-trips through XMap
 * under "epcEncoding".
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.filter.ContextTagFilter;
import com.welmevio.spec.model.Inventory;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ProcessorUtil;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class EchoInventoryProcessor extends SlaveInventoryProcessor {

    private boolean onlyTags;

    private ContextTagFilter filter;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	onlyTags = ch.getBoolean("onlyTags", false);
	filter = (ContextTagFilter) ch.getObject("filter");
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {

	if (enabled)
	    ProcessorUtil.echoReads(inv, debug, verbose, onlyTags, encoding, filter);

	// Delegation happens only when slavePropagate is true. Otherwise the inventory is returned as
	// received.
	if (slave != null && slavePropagate) {
	    return slave.synchProcess(inv, slavePropagate);
	}
	return inv;
    }

    @Override
    public void process(Inventory inv) throws Exception {
	if (enabled) {
	    long ts = System.nanoTime();
	    ProcessorUtil.echoReads(inv, debug, verbose, onlyTags, encoding, filter);
	    // Nanoseconds are converted to milliseconds. Over 100 ms triggers a warning, rate-limited
	    // by LogUtil to one per minute under this class-name key.
	    ts = (System.nanoTime() - ts) / (1000000);
	    if (ts > 100 && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TT", LogUtil.MINUTE_IN_MILLIS)) {
		log.warn(this.getClass().getName() + " the time used in processing data " + ts + " ms. is larger than the threshold: "
			+ 100);
	    }
	}

	if (slave != null) {
	    slave.process(inv);
	}
    }

    @Override
    public Map toXMap() {
	Map m = super.toXMap();
	XMLMarshallableUtil.setString(m, "epcEncoding", encoding);
	return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
	super.fromXMap(m);
	encoding = XMLMarshallableUtil.getString(m, "epcEncoding");
    }
}

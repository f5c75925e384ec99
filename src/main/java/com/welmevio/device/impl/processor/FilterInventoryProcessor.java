/*
 * Narrows an inventory's reads before passing them to the slave. First the optional
 * InventoryFilter runs on the inventory. Then, if a regex list, EPC encoding or pre-pattern is
 * set, ProcessorUtil.process reduces the reads. A new inventory is built from what remains. init
 * loads the configuration at onInit and again on each reload notification. When disabled, the
 * inventory goes to the slave as is.
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryFilter;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.ProcessorUtil;
import com.welmevio.util.RegexpUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.NotifyReload;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class FilterInventoryProcessor extends SlaveInventoryProcessor implements NotifyReload {

    private static ClassLog log = ClassLogFactory.getLog("FilterProcessor");

    private static final String PARAM_ENABLED = "enabled";

    private static final String PARAM_REGEXP_FILTER = "regExpFilter";

    private static final String PARAM_EPC_ENCODING = "epcEncoding";

    private static final String PARAM_USE_GTIN13 = "useGTIN13";

    private List<Pattern> regexpFilterList = new ArrayList<Pattern>();

    private Pattern prePattern;

    private String epcEncoding;

    private InventoryFilter filter;

    private boolean useGTIN13;

    @Override
    public void onInit() {
	super.onInit();
	ConfigurationHelper ch = getConfigurationHelper();
	init(ch);
    }

    /**
     * The processor holds no per-run status, so a reset only travels down the chain.
     */
    @Override
    public void resetStatus() {
	if (slave != null) {
	    slave.resetStatus();
	}
    }

    /**
     * prePattern and the list are cleared before being read, so settings removed from the
     * configuration do not survive a reload. enabled defaults to false here.
     */
    private void init(ConfigurationHelper ch) {
	enabled = ch.getBoolean(PARAM_ENABLED, false);
	prePattern = null;
	regexpFilterList = new ArrayList<Pattern>();
	String epcRegex = ch.getString("preRegExp");
	if (!ObjectHelper.isVoid(epcRegex)) {
	    // An invalid preRegExp makes Pattern.compile throw PatternSyntaxException out of onInit or
	    // onNotifyReload.
	    prePattern = Pattern.compile(epcRegex);
	    log.info("Filtering tags with regular expression: " + prePattern);
	}
	epcRegex = ch.getString(PARAM_REGEXP_FILTER);
	if (!ObjectHelper.isVoid(epcRegex)) {
	    // The filter list is lowercased before parsing, but preRegExp is compiled as written.
	    regexpFilterList = RegexpUtil.parseRegExp(epcRegex.toLowerCase());
	}
	filter = (InventoryFilter) ch.getObject("filter");
	epcEncoding = ch.getString(PARAM_EPC_ENCODING);
	useGTIN13 = ch.getBoolean(PARAM_USE_GTIN13, true);
    }

    @Override
    public void onNotifyReload() {
	// re-read the configuration
	ConfigurationHelper ch = getConfigurationHelper();
	init(ch);
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagate) throws Exception {
	if (enabled) {
	    if (filter != null) {
		filter.filter(inv);
	    }
	    Collection<ReadEvent> c;
	    // With no regex list, no encoding and no preRegExp, ProcessorUtil.process is skipped
	    // entirely and the reads pass through.
	    if (regexpFilterList.size() <= 0 && epcEncoding == null && prePattern == null)
		c = inv.getItems().values();
	    else
		c = ProcessorUtil.process(inv.getItems().values(), regexpFilterList, epcEncoding, useGTIN13, prePattern, null, debug);
	    // The reads are copied into a new list before DeviceUtil.updateInventory builds the
	    // inventory that the slave receives.
	    Inventory i = DeviceUtil.updateInventory(inv, new ArrayList<ReadEvent>(c));
	    if (slave != null && slavePropagate) {
		return slave.synchProcess(i, slavePropagate);
	    }
	} else {
	    if (slave != null && slavePropagate) {
		return slave.synchProcess(inv, slavePropagate);
	    }
	}
	return inv;
    }

    @Override
    public void process(Inventory inv) throws Exception {

	if (enabled) {

	    long ts = System.nanoTime();
	    if (filter != null) {
		filter.filter(inv);
	    }

	    Collection<ReadEvent> c;
	    if (regexpFilterList.size() <= 0 && epcEncoding == null && prePattern == null)
		c = inv.getItems().values();
	    else
		c = ProcessorUtil.process(inv.getItems().values(), regexpFilterList, epcEncoding, useGTIN13, prePattern, null, debug);

	    // The factory builds a fresh inventory that keeps the device id, type and elapsed time,
	    // but holds only the reads that survived.
	    inv = WelmevioObjectFactory.getGlobal().createInventory(inv.getDeviceId(), c, inv.getType(), inv.getEllapsedTime());

	    ts = (System.nanoTime() - ts) / (1000000);

	    // Same slow-run warning as the echo processor: over 100 ms, at most once a minute for this
	    // class.
	    if (ts > 100 && LogUtil.shouldLogWithTimeFrequency(this.getClass().getName() + "TT", LogUtil.MINUTE_IN_MILLIS)) {
		log.warn(this.getClass().getName() + " the time used in processing data " + ts + " ms. is larger than the threshold: " + 100);
	    }

	    if (slave != null) {
		slave.process(inv);
	    }
	} else {
	    if (slave != null) {
		slave.process(inv);
	    }
	}

    }

    @Override
    public Map toXMap() {
	Map m = super.toXMap();
	// The regex list is stored comma-joined and parsed again in fromXMap without lowercasing.
	XMLMarshallableUtil.setString(m, PARAM_REGEXP_FILTER, StringUtil.fromList(regexpFilterList, ","));
	XMLMarshallableUtil.setString(m, PARAM_EPC_ENCODING, epcEncoding);
	XMLMarshallableUtil.setObject(m, "filter", filter);
	return m;
    }

    @Override
    public void fromXMap(Map m) throws InvalidFormatException {
	super.fromXMap(m);

	String tmpList = XMLMarshallableUtil.getString(m, PARAM_REGEXP_FILTER);
	regexpFilterList = RegexpUtil.parseRegExp(tmpList);
	epcEncoding = XMLMarshallableUtil.getString(m, PARAM_EPC_ENCODING);
	filter = (InventoryFilter) XMLMarshallableUtil.getObject(m, "filter");
    }

}

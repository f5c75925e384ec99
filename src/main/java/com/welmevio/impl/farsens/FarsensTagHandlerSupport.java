/*
 * Base class for tag handlers. It handles configuration parsing, per-EPC timing of init and read
 * ops, and the op lists, and leaves only convert to subclasses. Subclasses stamp readTags inside
 * convert, which makes shouldRead return false for the refresh period; inited does the same for
 * shouldInit through seenTags.
 */
package com.welmevio.impl.farsens;

import com.welmevio.spec.model.TagHandler;
import com.welmevio.spec.model.TagHandlerException;
import com.welmevio.spec.op.RFIDOp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMapUtil;

public abstract class FarsensTagHandlerSupport extends InitializableBase
		implements TagHandler {

	private boolean enabled;
	private List<String> enabledTags = new ArrayList<String>();

	private Map<String, Long> seenTags = new HashMap<String, Long>();// epc and
	// last seen

	protected Map<String, Long> readTags = new HashMap<String, Long>();// epc and
	// last
	// read
	private List<RFIDOp> initOps = new ArrayList<RFIDOp>();
	private List<RFIDOp> readOps = new ArrayList<RFIDOp>();

	private int refreshInitPeriod;
	private int refreshReadPeriod;
	/**
	 * Protected so subclasses can overwrite the configured value after super.onInit.
	 */
	protected String id;

	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		id = ch.getString("id", "NOT_DEFINED");

		enabled = ch.getBoolean("enabled", false);
		refreshInitPeriod = ch.getInt("refreshInitPeriod", 30000);
		refreshReadPeriod = ch.getInt("refreshReadPeriod", 30000);
		enabledTags = StringUtil.toList(ch.getString("epcs", ""), ",");

		// Ops listed under onInit/ops/op and onRead/ops/op are built in order by the class
		// factory. An entry that fails is printed and left out.
		Map tmp = ch.getMap("onInit");
		List<Map> l = XMapUtil.getMultipleChild(tmp, "ops", "op");
		if (l != null) {
			for (Map m : l) {
				try {
					RFIDOp op = (RFIDOp) ClassFactoryManager.getGlobal()
							.getInstance(m);
					initOps.add(op);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		tmp = ch.getMap("onRead");
		l = XMapUtil.getMultipleChild(tmp, "ops", "op");
		if (l != null) {
			for (Map m : l) {
				try {
					RFIDOp op = (RFIDOp) ClassFactoryManager.getGlobal()
							.getInstance(m);
					readOps.add(op);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean shouldInit(String epc) {
		if (!enabled)
			return false;
		Long lastRead = seenTags.get(epc);
		// Unlike the read check, a period of 0 or less turns re-init off entirely. With a period
		// of 30000 and inited at time t, a call at t+30000 returns false and a call at t+30001
		// returns true.
		if (refreshInitPeriod>0&&(lastRead == null || (System.currentTimeMillis() - lastRead) > refreshInitPeriod)) {
			return true;
		}

		return false;
	}

	public boolean shouldRead(String epc) {
		if (!enabled)
			return false;

		Long lastRead = readTags.get(epc);
		// With a period of 0, the only tag not due is one read within the same millisecond.
		if (lastRead != null
				&& (System.currentTimeMillis() - lastRead) <= refreshReadPeriod) {
			return false;
		}

		return true;
	}

	public void inited(String epc) {
		seenTags.put(epc, System.currentTimeMillis());
	}

	public List<RFIDOp> getInitOps() {
		return initOps;
	}

	public List<RFIDOp> getOps() {
		return readOps;
	}

	/**
	 * Each subclass here checks the list size, turns the first element's words into bytes and
	 * stamps readTags with the current time.
	 */
	public abstract Map<String, Object> convert(String epc, List<Object> raw)
			throws TagHandlerException;

	@Override
	public Map toXMap() {
		return null;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {

	}

	public void addHiddenAttribute(String att) {

	}

	public void addHiddenAttributes(Collection<String> atts) {

	}

	public String getId() {
		return id;
	}

}

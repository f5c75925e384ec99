/*
 * Reads an enable flag, two refresh periods and two lists of RFID ops from configuration. It then
 * answers, per EPC, whether a tag needs its init ops or its read ops again, and converts one read
 * result into a temperature. Two timestamp maps keyed by EPC drive those answers: inited fills
 * seenTags and convert fills readTags. A tag keeps reporting due until one of them records a time.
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

import net.ihg.mutil.xmap.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.HexStringX;
import net.ihg.util.InitializableBase;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMapUtil;

public class FarsensTagHandler extends InitializableBase implements TagHandler {

	private static final String TMP = "FARSENS_VORTEX_tmp";
	private boolean enabled;
	private List<String> enabledTags = new ArrayList<String>();

	private Map<String, Long> seenTags = new HashMap<String, Long>();// epc and
																	// last seen

	private Map<String, Long> readTags = new HashMap<String, Long>();// epc and
																	// last
																	// read
	private List<RFIDOp> initOps = new ArrayList<RFIDOp>();
	private List<RFIDOp> readOps = new ArrayList<RFIDOp>();

	private int refreshInitPeriod;
	private int refreshReadPeriod;
	private String id;

	@Override
	public void onInit() {
		ConfigurationHelper ch = getConfigurationHelper();
		id = ch.getString("id", "NOT_DEFINED");
		
		enabled = ch.getBoolean("enabled", false);
		// Both periods are in milliseconds, compared against System.currentTimeMillis differences,
		// and default to 30000.
		refreshInitPeriod = ch.getInt("refreshInitPeriod", 30000);
		refreshReadPeriod = ch.getInt("refreshReadPeriod", 30000);
		enabledTags = StringUtil.toList(ch.getString("epcs", ""), ",");

		// Each op entry is built by the class factory. An entry that fails is printed and skipped,
		// so the list may hold fewer ops than are configured.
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
		// A tag is due when it was never inited or was last inited more than the period ago;
		// exactly one period later still returns false. With a period of 0, a tag is due again
		// once one millisecond has passed.
		if (lastRead != null
				&& (System.currentTimeMillis() - lastRead) <= refreshInitPeriod) {
			return false;
		}

		return true;
	}

	public boolean shouldRead(String epc) {
		if (!enabled)
			return false;

		Long lastRead = readTags.get(epc);
		if (lastRead != null
				&& (System.currentTimeMillis() - lastRead) <= refreshReadPeriod) {
			return false;
		}

		return true;
	}

	public void inited(String epc) {
		seenTags.put(epc, System.currentTimeMillis());
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes affect later calls.
	 */
	public List<RFIDOp> getInitOps() {
		return initOps;
	}

	public List<RFIDOp> getOps() {
		return readOps;
	}

	public Map<String, Object> convert(String epc, List<Object> data)
			throws TagHandlerException {
		if (data.size() != 1) {
			throw new TagHandlerException("Wrong size in results");
		}

		short[] words = (short[]) data.get(0);

		HexStringX.printHex(words, 0, words.length);
		// convert
		short rawTemp = (short) (((words[1] & 0xFF) << 8) | (words[0] & 0xFF));
		float temp = (float) (42.5 + rawTemp / 480.0);

		// Stamped only after the conversion succeeds, so a rejected result leaves the tag due for
		// reading.
		readTags.put(epc, System.currentTimeMillis());
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(TMP, temp);

		return m;
	}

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

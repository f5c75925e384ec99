/*
 * Shared base for movement resolvers. onInit reads the logging flags, optional CSV output
 * settings, distance thresholds, an optional condition tree and a rule list, then looks up the
 * distance resolver by id. Subclasses judge a ReadEventDistance against these settings, either
 * with their own checks or through evaluateCondition, which walks And/Or trees down to Rule
 * leaves. If the distance resolver id is missing or unknown, resolver stays null.
 */
package com.welmevio.reader.impl;

import com.welmevio.impl.model.ReadEventManager;
import com.welmevio.spec.model.DistanceResolver;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.spec.reader.MovementResolver;
import com.welmevio.util.TagUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ihg.framework.condition.And;
import net.ihg.framework.condition.Condition;
import net.ihg.framework.condition.Or;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.DateUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class MovementResolverSupport extends InitializableBase
		implements MovementResolver {

	protected static ClassLog log = ClassLogFactory
			.getLog("[MOVEMENT_RESOLVER]");

	/**
	 * Thresholds used when no condition is configured, with onInit defaults of minSamples 2,
	 * maxThreshold 11, minThreshold -1 (which disables its check) and deviationMaxThreshold 12.
	 */
	protected int minSamples;
	protected double minThreshold;
	protected double maxThreshold;
	protected double deviationMaxThreshold;

	/**
	 * Cut-off values passed to getCumulative and getInverseCumulative (defaults 3 and 11), plus
	 * the count limits that those results are tested against (both default 2).
	 */
	protected double minCumulativeValue;
	protected int cumulativeMaxThreshold;
	protected double maxCumulativeValue;
	protected int iCumulativeMinThreshold;

	protected File csvFile;
	protected long csvWriteTime = 20 * 1000;
	protected long csvLastWriteTime;
	private int rwoLength;
	/**
	 * Random six-letter tag, fixed per instance, that keeps the CSV file names of separate
	 * instances apart.
	 */
	private String serial = StringUtil.generateRandomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 6);
	private String dateFormat;
	protected boolean csvLogAll;
	private String encoding;

	protected boolean debug; // very verbose log
	protected boolean verbose;

	protected List<String> trackedEpcs = TagUtil.getTrackedEpcs();

	protected String distanceResolverId;
	protected DistanceResolver resolver;
	
	protected List<Rule> rules = new ArrayList<Rule>();
	
	protected Condition condition;
	
	@Override
	public void onInit() {
		super.onInit();

		ConfigurationHelper ch = getConfigurationHelper();

		debug = ch.getBoolean("debug", false);
		verbose = ch.getBoolean("verbose", false);

		String csvFilename = ch.getString("csvFilename");
		
		// CSV settings are read only when a file name is configured; otherwise csvFile stays null.
		if (!ObjectHelper.isVoid(csvFilename)) {
			dateFormat = ch.getString("dateFormat", "yyyyMMdd-HHmm-ss");
			csvFile = getFile(csvFilename);
			csvWriteTime = ch.getLong("csvWriteTime", 20*1000);
			csvLogAll = ch.getBoolean("csvLogAll", false);
			csvLastWriteTime = System.currentTimeMillis();
			encoding = ch.getString("encoding");
		}

		minCumulativeValue = ch.getDouble("minCumulativeValue", 3d);
		maxCumulativeValue = ch.getDouble("maxCumulativeValue", 11d);

		minSamples = ch.getInt("minSamples", 2);
		maxThreshold = ch.getDouble("maxThreshold", 11d);
		minThreshold = ch.getDouble("minThreshold", -1d);
		deviationMaxThreshold = ch.getDouble("deviationMaxThreshold", 12d);
		// These fields are read from the cumulative3MaxThreshold and iCumulative11MinThreshold
		// keys, here and in Rule.
		cumulativeMaxThreshold = ch.getInt("cumulative3MaxThreshold", 2);
		iCumulativeMinThreshold = ch.getInt("iCumulative11MinThreshold", 2);
		
		condition = (Condition)ch.getObject("condition");
		
		// Each map under rules/rule is turned into an instance by the class factory and cast to
		// Rule, which throws ClassCastException for any other type.
		List<Map> l = ch.getList("rules", "rule");
		if (l != null) {
			for (Map m : l) {
				rules.add((Rule)ClassFactoryManager.getGlobal().getInstance(m));
			}
		}
		
		this.distanceResolverId = ch.getString("distanceResolverId");
		
		// A missing id, or an id unknown to ReadEventManager, leaves resolver null and is recorded
		// only as a debug message.
		if (distanceResolverId == null) {
			if (log.isDebugEnabled()) log.debug(
					"No distance resolver defined. Movement detection disabled.");					
		}else if (distanceResolverId != null) {
			resolver = ReadEventManager.getGlobal().getResolverById(distanceResolverId);
			if (resolver == null) {
				if (log.isDebugEnabled()) log.debug(
						"No distance resolver defined for: "
						+distanceResolverId+". Movement detection disabled!");					
			}
		}
	}

	/**
	 * Splits the name at "." and inserts the serial and the current time, formatted with
	 * dateFormat in English, before the extension. For example, "moves.csv" with serial QWERTY
	 * becomes "moves-QWERTY-<time>.csv". Returns null if building the File throws.
	 */
	protected File getFile(String filename) {
		String prefix = StringUtil.getFirstPart(filename,".");
		String suffix = StringUtil.getLastPart(filename,".");
		
		String name = serial+"-"
				 +DateUtil.toNiceDateString(new Date(),dateFormat,Locale.ENGLISH);
		try {
			return new File(prefix+"-"+name+"."+suffix);
		}catch(Exception e) {
			log.warn("Unable to create csv file: "+name,e);
			return null;
		}
	}
	
	/**
	 * Recursive. A Rule leaf runs its checks; And stops at the first false and is true when empty;
	 * Or stops at the first true and is false when empty; any other condition type counts as
	 * false.
	 */
	protected boolean evaluateCondition(Condition c,ReadEventDistance res) {
		if (c instanceof Rule) {
			return evaluateRuleCondition((Rule)c,res);
		}else if (c instanceof And) {
			List<Condition> l = ((And)c).getList();
			for (Condition cond : l) {
				if (!evaluateCondition(cond,res)) {
					return false;
				}
			}
			return true;
		}else if (c instanceof Or) {
			List<Condition> l = ((Or)c).getList();
			for (Condition cond : l) {
				if (evaluateCondition(cond,res)) {
					return true;
				}
			}
			return false;
		}else {
			log.warn("evaluateCondition() unsupported condition type: "+c);
			return false;
		}
	}

	
	/**
	 * If the rule throws, the stack trace is printed and the rule counts as false.
	 */
	private boolean evaluateRuleCondition(Rule rule,ReadEventDistance res) {
		try {
			return rule.isNotMovement(res);
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Condition leaf whose thresholds default to -1, which disables each guarded check; only the
	 * cumulative cut-off values default to 3 and 11.
	 */
	public static class Rule extends InitializableBase implements Condition {
		
		private int minSamples;
		private double minThreshold;
		private double maxThreshold;
		private double deviationMaxThreshold;

		private double minCumulativeValue;
		private int cumulativeMaxThreshold;
		private double maxCumulativeValue;
		private int iCumulativeMinThreshold;
		
		@Override
		public void onInit() {
			super.onInit();
			
			ConfigurationHelper ch = getConfigurationHelper();
			
			minCumulativeValue = ch.getDouble("minCumulativeValue", 3d);
			maxCumulativeValue = ch.getDouble("maxCumulativeValue", 11d);

			minSamples = ch.getInt("minSamples", -1);
			maxThreshold = ch.getDouble("maxThreshold", -1d);
			minThreshold = ch.getDouble("minThreshold", -1d);
			deviationMaxThreshold = ch.getDouble("deviationMaxThreshold", -1d);
			cumulativeMaxThreshold = ch.getInt("cumulative3MaxThreshold", -1);
			iCumulativeMinThreshold = ch.getInt("iCumulative11MinThreshold", -1);
		}
		
		/**
		 * Starts true and turns false on any failing check, so the result is true only when every
		 * enabled check passes. For example, maxThreshold 11 with a distance maximum of 9 returns
		 * false.
		 */
		public boolean isNotMovement(ReadEventDistance dis) {
			boolean retValue = true;
			
			Set<String> errors = new java.util.HashSet<String>();
			
			// Unlike the other checks, this one has no -1 guard; the default of -1 lets any
			// non-negative sample size pass.
			if (dis.getSampleSize() < minSamples) {
				retValue = false;
				errors.add("samples");
			} 
			if (maxThreshold > -1d && dis.getMax() < maxThreshold) {
				retValue = false;
				errors.add("maxThreshold");
			} 
			if (minThreshold > -1d && dis.getMin() < minThreshold) {
				retValue = false;
				errors.add("minThreshold");
			} 
			if (deviationMaxThreshold > -1d
					&& dis.getDeviation() > deviationMaxThreshold) {
				retValue = false;
				errors.add("deviationMinThreshold");
			} 
			// Fails when getCumulative at minCumulativeValue reaches the limit, for example a
			// result of 2 against a limit of 2. The next check fails when getInverseCumulative at
			// maxCumulativeValue is below its limit.
			if (cumulativeMaxThreshold > -1
					&& dis.getCumulative(minCumulativeValue) >= cumulativeMaxThreshold) {
				retValue = false;
				errors.add("cumulative3MaxThreshold");
			} 
			if (iCumulativeMinThreshold > -1
					&& dis.getInverseCumulative(maxCumulativeValue) < iCumulativeMinThreshold) {
				retValue = false;
				errors.add("iCumulative11MinThreshold");
			}
			
			return retValue;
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
	}
}

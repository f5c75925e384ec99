/*
 * Turns a raw sensor reading into a measure by calling a getMeasure function defined in a
 * BeanShell script. Without a script it returns the reading unchanged. The script is evaluated
 * once, in the two-argument constructor, into an interpreter the instance owns; each getMeasure
 * call then evaluates a call expression in that interpreter. The chip type comes from a
 * constructor, from the "type" configuration key in onInit, or from an XMap, and it is the only
 * state that the XMap methods carry. A main method runs sample scripts and prints their results.
 */
package com.welmevio.impl.hw.sensor;

import bsh.EvalError;
import bsh.Interpreter;

import com.welmevio.os.io.SensorCalculation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class BeanShellSensorCalculation extends InitializableBase implements SensorCalculation {

	static {
		ClassFactoryUtil.getObject("DEFAULT_SENSOR_CALCULATOR");
	}

	/**
	 * Chip type returned by getType. It stays null after the no-argument constructor until onInit
	 * or fromXMap sets it.
	 */
	private CHIP_TYPE type;

	private Interpreter beanshell = null;
	/**
	 * Set only after the script evaluates without error; while false, getMeasure returns its input
	 * unchanged.
	 */
	private boolean useBeanShell = false;

	public BeanShellSensorCalculation() {
	}

	public BeanShellSensorCalculation(CHIP_TYPE type) {
		this.type = type;
	}

	public BeanShellSensorCalculation(CHIP_TYPE type, String beanShellDefinition) {
		this.type = type;
		try {
			if (beanshell == null) {
				beanshell = new Interpreter();
			}
			// The script is expected to define getMeasure(raw). An EvalError aborts construction
			// as a RuntimeException, so no half-built instance is returned.
			beanshell.eval(beanShellDefinition);
			useBeanShell = true;
		}
		catch (EvalError e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		this.type = EnumUtil.getEnumForString(CHIP_TYPE.class, ch.getString("type"));
	}

	@Override
	public CHIP_TYPE getType() {
		return type;
	}

	@Override
	public Map toXMap() {
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this));
		XMLMarshallableUtil.setEnum(m, "type", type);
		return m;
	}
	
	public boolean useBeanShell() {
		return this.useBeanShell;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.type = XMLMarshallableUtil.getEnum(m, "type", CHIP_TYPE.class);
	}

	public void addHiddenAttribute(String att) {
	}

	public void addHiddenAttributes(Collection<String> atts) {
	}

	@Override
	public double getMeasure(double raw) {
		if (this.useBeanShell) {
			if (beanshell == null) {
				beanshell = new Interpreter();
			}
			try {
				// Evaluates a call expression built from raw's decimal text, so raw 0.1 gives
				// "getMeasure(0.1)". With the first script in main, raw 1 yields 2.5*372/287,
				// about 3.24; the result must be a Double for the cast to succeed.
				return (Double) beanshell.eval("getMeasure(" + raw + ")");
			}
			catch (EvalError e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return raw;
	}

	public static void main(String[] args) {
		try {
			// Sample input: 611 scaled by 1/4096, about 0.1492.
			float hex = 611;
			hex = hex / 4096F;
			System.out.println("raw(" + (hex * 2.5) + "): " + hex);

			Interpreter beanshell = new Interpreter();
			String bsh1 = "#bsh(" + "number=1+2;"
					+ "fromid=\"com.keonn.office.shop01.00\"+number+\".sensor\";)";
			// Drops the 5-character "#bsh(" prefix and the trailing ")". The body then sets fromid
			// to "com.welmevio.office.shop01.003.sensor".
			if (bsh1.startsWith("#bsh")) {
				bsh1 = bsh1.substring(5, bsh1.length() - 1);
			}
			beanshell.eval(bsh1);
			System.out.println(beanshell.get("fromid"));

			// Each instance evaluates its script in its own interpreter, so a later getMeasure
			// definition does not replace an earlier one.
			BeanShellSensorCalculation impl = new BeanShellSensorCalculation(CHIP_TYPE.OTHER,
					"getMeasure(raw){return raw*2.5*((287d+10d+75d)/287d);}");
			System.out.println("VIN1 " + impl.getMeasure(0.1));
			System.out.println("VIN1(hex) " + impl.getMeasure(hex));
			System.out.println("VIN1 " + impl.getMeasure(1));

			impl = new BeanShellSensorCalculation(CHIP_TYPE.OTHER,
					"getMeasure(raw){return raw*2.5*((27d+10d+75d)/27d);}");
			System.out.println("VIN2 " + impl.getMeasure(0.1));
			System.out.println("VIN2(hex) " + impl.getMeasure(hex));
			System.out.println("VIN2 " + impl.getMeasure(1));

			impl = new BeanShellSensorCalculation(CHIP_TYPE.OTHER,
					"getMeasure(raw){double tmp = raw*3.3d;if(tmp<0.5d || tmp>3.3d){return Double.NaN;}return (tmp-0.5d)*(34.48d);}");
			// Worked example: raw 0.25 gives tmp 0.825 and (0.825-0.5)*34.48, about 11.21. Raw 0.1
			// (tmp 0.33) and raw 1.2 (tmp 3.96) fall outside 0.5 to 3.3 and print NaN.
			System.out.println("humidity " + impl.getMeasure(0.1));
			System.out.println("humidity " + impl.getMeasure(0.15));
			System.out.println("humidity " + impl.getMeasure(0.25));
			System.out.println("humidity " + impl.getMeasure(1.2));
			System.out.println("humidity " + impl.getMeasure(0.5));

			impl = new BeanShellSensorCalculation(
					CHIP_TYPE.OTHER,
					"getMeasure(raw){if(raw<0.05d){return Double.NaN;}a=0.001406697409d;b=0.0002178646469d;c=-0.00000007137524001d;rtc = 10000d*(raw/(3.3-raw));if(rtc==0) rtc=1;measure = 1d/(a + b*Math.log(rtc)+c*Math.pow(Math.log(rtc), 3)) - 273.15;return measure;}");
			double a = 1.406697409d / 1000d;
			double b = 2.178646469d / 10000d;
			double c = -0.07137524001d / 1000000d;
			double d = 0.0;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}

package com.welmevio.util.math;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

/**
 * A discrete time IIR filter y[n] = b0 x[n] + b1 x[n-1] + ... - a1 y[n-1] - a2 y[n-2] - ...
 * Settings b and a: comma separated coefficients (default b = 1, a none: no filtering).
 */
public class DiscreetTimeDigitalFilter extends InitializableBase {

	private double[] b = { 1 };
	private double[] a = {};
	private double[] x = new double[1];
	private double[] y = new double[0];

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		b = parse(ch.getString("b", "1"));
		a = parse(ch.getString("a", ""));
		x = new double[b.length];
		y = new double[a.length];
	}

	private static double[] parse(String s) {
		if (s == null || s.trim().length() == 0)
			return new double[0];
		String[] p = s.split(",");
		double[] r = new double[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = Double.parseDouble(p[i].trim());
		return r;
	}

	/** Feeds a sample and returns the filtered value. */
	public synchronized double realTimeFilter(float sample) {
		if (x.length == 0)
			return sample;
		System.arraycopy(x, 0, x, 1, x.length - 1);
		x[0] = sample;
		double out = 0;
		for (int i = 0; i < b.length; i++)
			out += b[i] * x[i];
		for (int i = 0; i < a.length; i++)
			out -= a[i] * y[i];
		if (y.length > 0) {
			System.arraycopy(y, 0, y, 1, y.length - 1);
			y[0] = out;
		}
		return out;
	}
}

package com.welmevio.util.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sliding median: each sample becomes the median of the window centred on it (the window is
 * cut at the ends of the list).
 */
public class MedianFilter {

	private final int window;

	public MedianFilter(int window) {
		this.window = Math.max(1, window);
	}

	public List<Double> filter(List<Double> samples) {
		List<Double> r = new ArrayList<Double>(samples.size());
		int half = window / 2;
		for (int i = 0; i < samples.size(); i++) {
			int from = Math.max(0, i - half), to = Math.min(samples.size(), i + half + 1);
			double[] w = new double[to - from];
			for (int j = from; j < to; j++)
				w[j - from] = samples.get(j);
			Arrays.sort(w);
			r.add(w.length % 2 == 1 ? w[w.length / 2] : (w[w.length / 2 - 1] + w[w.length / 2]) / 2);
		}
		return r;
	}
}

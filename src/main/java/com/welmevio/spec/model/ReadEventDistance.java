package com.welmevio.spec.model;

/** Distance samples between two reads, with their statistics. */
public interface ReadEventDistance {

	double getTotalDistance();

	double getMax();

	double getMin();

	int getSampleSize();

	double getDeviation();

	int getCumulative(double value);

	int getInverseCumulative(double value);

	double[] getSamples();
}

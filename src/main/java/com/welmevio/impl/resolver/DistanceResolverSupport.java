/*
 * Base for distance resolvers that gives each instance the tracked EPC list and a nested
 * accumulator. The accumulator collects distance samples and reports total, min, max, running
 * mean, standard deviation, and counts below or above a value.
 */
package com.welmevio.impl.resolver;

import com.welmevio.spec.model.DistanceResolver;
import com.welmevio.spec.model.ReadEventDistance;
import com.welmevio.util.MathUtil;
import com.welmevio.util.TagUtil;

import java.util.List;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public abstract class DistanceResolverSupport extends InitializableBase implements DistanceResolver {
	protected static final ClassLog log = ClassLog.getClassLog("DistanceResolver");
	protected List<String> trackedEpcs;
	{
		// Runs at construction, before onInit.
		trackedEpcs =TagUtil.getTrackedEpcs();
	}

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}
	
	protected static class DummyReadEventDistance implements ReadEventDistance {

		private double total=0;
		/**
		 * Starts at the smallest positive double, so getMax reports that value until a larger
		 * sample arrives.
		 */
		private double max = Double.MIN_NORMAL;
		private double mean=0;
		private Double deviation=null;
		/**
		 * With no samples, getMin returns this starting value, rounded.
		 */
		private double min=Double.MAX_VALUE;
		/**
		 * Doubles in length when full, so valuesIndex may stay below values.length.
		 */
		private double[] values=new double[128];
		private int valuesIndex=0;
		private int counter=0;
		
		protected void addDistance(double d) {
			if (d>max)max=d;
			if (d<min)min=d;
			total+=d;
			if (valuesIndex>=values.length) {
				double[] tmp=new double[values.length*2];
				System.arraycopy(values, 0, tmp, 0, values.length);
				values=tmp;
			}
			values[valuesIndex++]=d;
			++counter;
			// running mean update
			if (counter==1) {
				mean=d;
			}
			else {
				// Example: mean 2 after one sample, then adding 4 gives 2*1/2 + 4/2 = 3.
				mean=mean*(counter-1)/(counter)+d/(counter);
			}
		}

		@Override
		public double getTotalDistance() {
			return MathUtil.roundTwoDecimals(total);
		}

		@Override
		public double getMax() {
			return MathUtil.roundTwoDecimals(max);
		}

		public double getMean() {
			return MathUtil.roundTwoDecimals(mean);
		}

		@Override
		public int getSampleSize() {
			return counter;
		}

		@Override
		public synchronized double getDeviation() {
			// Computed once and cached. It is the population deviation, dividing by the sample
			// count, and max(...,1) avoids dividing by zero when empty. Example: samples 2 and 4
			// with mean 3 give sqrt((1+1)/2) = 1.
			if (deviation==null) {
				double tmp=0;
				for (int i=0; i<valuesIndex;i++) {
					tmp+=Math.pow(values[i]-mean, 2);
				}
				deviation=MathUtil.roundTwoDecimals(Math.sqrt(tmp/Math.max(valuesIndex, 1)));
			}
			return deviation;
		}

		@Override
		public double getMin() {
			return MathUtil.roundTwoDecimals(min);
		}
		
		@Override
		public int getCumulative(double value) {
			int count=0;
			for (int i=0; i<valuesIndex;i++) {
				if (values[i]<value)
					++count;
			}
			return count;
		}

		@Override
		public int getInverseCumulative(double value) {
			int count=0;
			for (int i=0; i<valuesIndex;i++) {
				if (values[i]>value)
					++count;
			}
			return count;
		}
		
		@Override
		public String toString() {
			StringBuffer sb=new StringBuffer("");
			sb.append("[samples: "+counter);
			sb.append(" mean: "+getMean());
			sb.append(" dev: "+getDeviation());
			sb.append(" max: "+getMax());
			sb.append(" min: "+getMin());
			sb.append(" total: "+getTotalDistance());
			return sb.toString();
		}

		@Override
		public double[] getSamples() {
			// Returns the backing array, which may be longer than the sample count; only the first
			// getSampleSize entries hold samples.
			return values;
		}

		public void add(ReadEventDistance resolveDistance) {
			for (int i=0; i<resolveDistance.getSampleSize();i++) {
				addDistance(resolveDistance.getSamples()[i]);
			}
		}
	}
}

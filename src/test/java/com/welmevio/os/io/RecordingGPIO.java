package com.welmevio.os.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's GPIO simulator, keeping each GPO write as "line=level" and the time it came. */
public class RecordingGPIO extends TIAM335XManagementSimulator<Object> {
	public static final List<String> writes = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());

	@Override
	public synchronized void setGPO(int number, boolean high) throws Exception {
		super.setGPO(number, high);
		times.add(System.currentTimeMillis());
		writes.add(number + "=" + high);
	}
}

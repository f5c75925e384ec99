/*
 * Samples an analog input on a schedule and runs configured ops on a device depending on which
 * value ranges the reading falls in. onInit reads the GPIO type, the input line, the sample period
 * and a list of ranges, each with an optional op for inside the range and an optional noop for
 * outside it. The first OK state passed to notify schedules update at a fixed rate, first after
 * 1000 ms and then every asynchDataSamplePeriod ms; every later call does nothing. Each update
 * reads one value and, for every range that has an op, sends either that op or the range's noop to
 * the first device DeviceUtil returns.
 */
package com.welmevio.impl.advannet;

import com.welmevio.os.OSManager;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance.SystemState;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.math.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;

public class SensorLevelDiagnostics extends InitializableBase implements AdvanNetDiagnostic {
	
	protected static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	
	/**
	 * Ops to run while the sampled value lies inside the key range; noRanges holds the ones to run
	 * while it lies outside.
	 */
	private Map<Range, Op> ranges = new HashMap<Range, Op>();
	private Map<Range, Op> noRanges = new HashMap<Range, Op>();
	private int    line;
	private long   asynchDataSamplePeriod;  
	private String type;
	private boolean scheduled;
	
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		line = ch.getInt("line", 0);
		asynchDataSamplePeriod = ch.getInt("asynchDataSamplePeriod", 60000);
		type   = ch.getString("gpioType", "ADRD_M_150_GPIO");		
		List<Map> list = ch.getList("ranges", "range");
		if (list != null){
			for (Map m: list) {
			  // A missing min or max falls back to the extreme double, so the range is open on
			  // that side; for example, an entry with only max 2.5 covers -Double.MAX_VALUE to
			  // 2.5.
			  Range r = new Range(ObjectHelper.getDouble("min", m, -Double.MAX_VALUE),ObjectHelper.getDouble("max", m, Double.MAX_VALUE));
			  Op op = (Op) ClassFactoryManager.getGlobal().getInstance((Map) m.get("op"));
			  // Op and noop are each optional per entry and are stored only when the factory
			  // returns an instance.
			  if (op != null)
			    ranges.put(r, op);
			  op = (Op) ClassFactoryManager.getGlobal().getInstance((Map) m.get("noop"));
		      if (op != null)
		    	noRanges.put(r, op);			  	
			}		
		}
	}
	
	public synchronized void notify(SystemState state) {
		// The scheduled flag, checked inside this synchronized method, registers the sampling task
		// once however often OK arrives.
		if (SystemState.OK.equals(state) && !scheduled) {
			scheduled = true;
			SchedulerService service = (SchedulerService)ServiceManager.getGlobal().getService("Scheduler");
	
		    service.scheduleTaskAtFixedRate(
		        new SchedulerServiceCallback() {
		          public String getName() { return "SensorLevel task"; }
		          public boolean callback() {
		        	update();
		            return true;
		          }
		        }, 
		      1000, 
		      asynchDataSamplePeriod, 
		      TimeUnit.MILLISECONDS 
		      );
		}
	}
	
	private void update() {
		GPIOManagement gpio = OSManager.getGlobal().getGPIOManagement(type);
		try {
			float value = gpio.getADvalue(line);
			Op op;
			// Only keys of ranges are visited, so a noop runs only for a range that also has an
			// op; HashMap order means ops for overlapping ranges run in no fixed order.
			for (Range r: ranges.keySet()) {			
				if (r.contains(value)) {
					op = ranges.get(r);
					if (op != null) {
						Device d = getFirstDevice();
						Map params = new HashMap();
						// A GPOOp also passes its own line to the device under MCU_SENSOR_OP_LINE.
						if (op instanceof GPOOp)
							params.put(MCUParam.MCU_SENSOR_OP_LINE, ((GPOOp)op).getLine());
						d.executeOp(op, params);
					}	
				} else {	
					op = noRanges.get(r);
					if (op != null) {
					  Device d = getFirstDevice();
					  Map params = new HashMap();
					  if (op instanceof GPOOp)
						params.put(MCUParam.MCU_SENSOR_OP_LINE, ((GPOOp)op).getLine());
					  d.executeOp(op, params);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including the analog read, is printed and the rest of this sample is
			// skipped.
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns whichever device the collection's iterator yields first, or null when there are
	 * none.
	 */
	private Device getFirstDevice() {
		Collection<? extends Device> devices = DeviceUtil.getAllDevices();
		if (devices.size()>0)
			return devices.iterator().next();
		return null;
	}
	
	public void shutdown() {}
}

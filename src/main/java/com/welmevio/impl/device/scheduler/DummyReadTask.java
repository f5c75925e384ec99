/*
 * Holds the devices for one read pass in a priority queue that DefaultTaskExecutor.execute empties
 * by polling. The wait slot count is only stored and returned.
 */
package com.welmevio.impl.device.scheduler;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.scheduler.ReadTask;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;

public class DummyReadTask extends InitializableBase implements ReadTask{
	private int slots;
	private int queueInitialSize;
	private Queue<PriorityDevice> devices = null;
	
	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		queueInitialSize = ch.getInt("queueInitialSize", 20);
		// The queue is created here, so addDevice before onInit fails. The initial size is only a
		// capacity hint, not a limit.
		devices = new PriorityQueue<PriorityDevice>(queueInitialSize, new PriorityDeviceComparator());
	}
	
	
	@Override
	public void addDevice(Device d, int priority) {
		devices.add(new PriorityDevice(){

			@Override
			public int getPriority() {
				return priority;
			}

			@Override
			public Device getDevice() {
				return d;
			}
		});
	}

	@Override
	public Queue<PriorityDevice> getDevices() {
		return devices;
	}

	@Override
	public int waitSlots() {
		return slots;
	}
	
	private static class PriorityDeviceComparator<T extends PriorityDevice> implements Comparator<T>{
		@Override
		public int compare(T o1, T o2) {
			int p1 = o1.getPriority();
			int p2 = o2.getPriority();
			// Ascending order: a device with priority 1 is polled before one with priority 3.
			// Equal priorities come out in no defined order.
			return p1==p2 ? 0 : ( p1 < p2 ? -1 : 1);
		}
	}


	@Override
	public void setWaitSlots(int waitSlots) {
		this.slots =waitSlots;
	}
}

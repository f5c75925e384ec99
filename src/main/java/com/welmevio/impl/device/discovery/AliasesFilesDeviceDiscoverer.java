/*
 * Combines the statically configured devices from the global DeviceResolver with whatever the
 * slave discoverers find. start runs its work once: it announces the static devices to listeners
 * as a FIRST_HI event, starts every slave, then sleeps for the configured wait. discover chains
 * the static iterator with each slave's discover result, and candidate discovery gathers slave
 * candidates only. Per-address lookups go to the slave registered for that address, giving null or
 * false when there is none.
 */
package com.welmevio.impl.device.discovery;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceManager;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.discovery.DeviceConnectException;
import com.welmevio.spec.device.discovery.DeviceDiscoverer;
import com.welmevio.spec.device.discovery.DeviceDiscoveryListener;
import com.welmevio.spec.device.discovery.DeviceResolver;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.util.CompoundIterator;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.IteratorUtil;
import net.ihg.util.log.ClassLog;

/**
 * Proxy implementation of {@link DeviceDiscoverer} which initially broadcasts presence of configured Devices.
 * 
 * Any further discovery is delegated to the slave discoverers.
 */
public class AliasesFilesDeviceDiscoverer extends DeviceDiscovererSupport {

	private static final ClassLog log = ClassLog.getClassLog("[DEVICE_DISCOVERER]");

	/**
	 * Set at the end of the first start so later calls do nothing; start being synchronized keeps
	 * two threads from both running it.
	 */
	private boolean inited = false;

	/**
	 * Milliseconds that start sleeps after starting the slaves; read in onInit with a default of
	 * 200.
	 */
	private int connectionsWaitTime;

	public AliasesFilesDeviceDiscoverer() {
	}

	/**
	 * Reads the time to wait for slave connections after start.
	 */
	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch =  getConfigurationHelper();
		connectionsWaitTime = ch.getInt("connectionsWaitTime", 200);
	}

	/**
	 * See {@link DeviceDiscoverer#discover(boolean)}
	 */
	@Override
	public synchronized Iterator<Device> discover(boolean force) {
		DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();
		CompoundIterator ci = new CompoundIterator();
		// Static devices come first, then each slave's results in the order getAllSlaves gives
		// them; every slave's discover is called here, before the iterator is returned.
		ci.addIterator(dr.getStatic());
		for (DeviceDiscoverer dd : getAllSlaves()) {
			ci.addIterator(dd.discover(force));
		}
		return ci;
	}

	public synchronized Iterator<Device> discover() {
		return discover(false);
	}

	/**
	 * See {@link DeviceDiscoverer#discoverCandidates()}
	 */
	@Override
	public Iterator<NetworkDevice> discoverCandidates() {
		// Each slave's candidates are drained into one list, so the caller gets a single iterator
		// over all of them.
		List<NetworkDevice> l = new ArrayList<NetworkDevice>();
		for (DeviceDiscoverer dd : getAllSlaves()) {
			l.addAll(IteratorUtil.listFromIterator(dd.discoverCandidates()));
		}
		return l.iterator();
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#setIgnoreDeviceList(java.util.Set)
	 */
	@Override
	public void setIgnoreDeviceList(Set<String> ignore) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#start()
	 */
	@Override
	public synchronized void start() {
		if (!this.inited) {
			DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();
			init();
			try {
				// Static devices are announced before any slave is started; an IOException from
				// notify is only logged and start carries on.
				notify(new DummyDiscoveryEvent(IteratorUtil.listFromIterator(dr.getStatic()),
				        DeviceDiscoveryListener.DeviceDiscoveryEvent.Type.FIRST_HI));
			} catch (IOException e1) {
				log.error("", e1);
			}
			for (DeviceDiscoverer dd : getAllSlaves()) {
				dd.start();
			}
			try {
				// Gives the freshly started slaves connectionsWaitTime milliseconds before start
				// returns.
				Thread.sleep(this.connectionsWaitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restoring the interrupt flag lets callers see the interruption; inited is still
				// set afterwards.
				Thread.currentThread().interrupt();
			}
			this.inited = true;
		}

	}

	/**
	 * Collects the addresses of the statically defined devices.
	 */
	@SuppressWarnings("unused")
    private void init() {
		try {
			// Only reads the static devices when slaves exist; any exception while reading them is
			// logged rather than thrown.
			if ((getAllSlaves()).size() > 0) {
				DeviceResolver dr = DeviceManager.getGlobal().getDeviceResolver();
				Set<String> ignore = new HashSet<String>();
				Iterator<Device> it = dr.getStatic();
				while (it.hasNext()) {
					Device d = it.next();
					ignore.add(d.getRFReaderIP());
				}
			}
		} catch (Exception e) {
			log.error("Unknown error loading device configuration files.", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#getNetworkDevice(java.lang.String)
	 */
	@Override
	public NetworkDevice getNetworkDevice(String address) throws UnknownHostException, DeviceConnectException {
		return getNetworkDevice(address, false, null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#getNetworkDevice(java.lang.String, boolean,
	 * com.welmevio.spec.device.DeviceSpec)
	 */
	@Override
	public NetworkDevice getNetworkDevice(String address, boolean ignoreFI, DeviceSpec spec)
	        throws UnknownHostException, DeviceConnectException {
		// Returns null when no slave handles the address; otherwise the slave's answer, including
		// its exceptions, is passed through.
		if (getSlave(address) != null) {
			return getSlave(address).getNetworkDevice(address, ignoreFI, spec);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#clearIgnoreDeviceList()
	 */
	@Override
	public void clearIgnoreDeviceList() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.welmevio.spec.device.discovery.DeviceDiscoverer#performsAutomaticDiscovery(java.lang.String)
	 */
	@Override
	public boolean performsAutomaticDiscovery(String address) {
		// Without a slave for the address the answer is false.
		return getSlave(address) != null ? getSlave(address).performsAutomaticDiscovery(address) : false;
	}

}

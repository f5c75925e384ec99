/*
 * Tracks AdvanNet server instances and the devices they report. It keeps a set of current devices
 * keyed by normalized MAC and sends FIRST_HI, HI, BY and ERROR events to listeners. Instances come
 * from the inherited advanNetDiscoverer at start() and on each round, or are added directly
 * through trackAdvanNet. A cron callback repeatedly calls executeDiscovery, which hands the single
 * semaphore permit to a scheduled ProtocolExecutor task; each round compares what every instance
 * reports against the devices map through updateDevices and sends the differences through
 * notifyListeners. The same permit serializes trackAdvanNet, disposeAdvanNet, clear and shutdown
 * against running rounds, and start() must run before the cron callback will schedule anything.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetException;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetServerListener;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceDiscovererListener.DeviceDiscovererEvent.Type;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.util.CompoundIterator;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.ihg.framework.context.ContextExecute;
import net.ihg.framework.kernel.Session;
import net.ihg.framework.service.ServiceManager;
import net.ihg.framework.service.services.SchedulerService;
import net.ihg.framework.service.services.SchedulerServiceCallback;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.TransformIterator;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;

public class DefaultDeviceDiscoverer extends DeviceDiscovererSupport implements CronCallback {

    /**
     * Devices currently present, keyed by normalized MAC. A MAC missing from a round's reports is
     * dropped from here after its BY event.
     */
    private Map<String, DeviceHolder> devices = new HashMap<String, DeviceHolder>();
    /**
     * Every device seen since the last clear(); rounds never prune it. A MAC present here but
     * absent from devices makes a reappearance an HI rather than a FIRST_HI. It is synchronized
     * because getDeviceAtAddress reads it from caller threads.
     */
    private Map<String, DeviceHolder> allDevices = Collections.synchronizedMap(new HashMap<String, DeviceHolder>());
    /**
     * Tracked server instances keyed by instance id. An instance is only added after init() and
     * connect() succeed.
     */
    private Map<String, AdvanNetServerInstance> advannets = new HashMap<String, AdvanNetServerInstance>();
    /**
     * Stays true until start() copies doNotExecuteDiscoveryReal into it just before the first
     * round. While it is true, rounds poll only instances that are already tracked.
     */
    private boolean doNotExecuteDiscovery = true;
    /**
     * True while ProtocolExecutor.callbackReal is inside its try block; discoverAtAddress polls it
     * so it can wait for a running round.
     */
    private boolean executingDiscoveryRound = false;
    /**
     * Set once a round completes without error.
     */
    private boolean firstDiscoveryRound = false;
    /**
     * Single permit that serializes discovery rounds with trackAdvanNet, disposeAdvanNet, clear
     * and shutdown. executeDiscovery takes it and the scheduled ProtocolExecutor releases it, so a
     * different thread from the one that acquired it may release it.
     */
    private Semaphore sem = new Semaphore(1);
    private ProtocolExecutor executor = new ProtocolExecutor();
    private boolean started; //Whatever device Discoverer has been started or stopped.
    private String monitorCronSpec; //Check instances every 15 seconds.
    /**
     * When false, a device that reappears after a BY produces no HI event, though it is still put
     * back into devices.
     */
    private boolean generateHi;
    /**
     * When false, lost devices are still removed from devices, just without a BY event.
     */
    private boolean generateBye;
    private boolean shuttingDown;
    private boolean doNotExecuteDiscoveryReal;
    /**
     * Maximum number of milliseconds discoverAtAddress waits for an ongoing round; 10000 by
     * default.
     */
    private long waitForDiscoveryEnd;
    //Whatever to use the feature to add a device to each AdvanNet Instance.
    private boolean useAddDeviceFeature;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        this.generateHi = ch.getBoolean("generateHi", true);
        this.generateBye = ch.getBoolean("generateBye", true);
        // The default spec "@15000" is handed to CronManager below, and each firing calls
        // callback(CronHandler).
        this.monitorCronSpec = ch.getString("monitorCronSpec", "@15000");
        this.doNotExecuteDiscoveryReal = ch.getBoolean("doNotExecuteDiscovery", false);
        this.waitForDiscoveryEnd = ch.getInt("waitForDiscoveryEnd", 10000);
        this.useAddDeviceFeature = ch.getBooleanX(
        		"useAddDeviceFeature", 
        		"com.welmevio.advannetlib.discovery.UseAddDeviceFeature", 
        		false);

        // The |= lets either switch disable discovery. For example, with the local
        // doNotExecuteDiscovery false and the global Enable property false, the result is true.
        this.doNotExecuteDiscoveryReal |= !ConfigurationHelper.getGlobal().
            getBoolean("com.welmevio.advannetlib.advannet.discovery.Enable", true);


        //Configure Instance checker cron. Everything every 15 seconds.
        CronManager.getGlobal().addSpecification(this.monitorCronSpec, this);
    }

    /**
     * Connects every instance the discoverer currently reports, then triggers the first round.
     * Instances that fail are logged, reported as ERROR events and left out of advannets, so only
     * a later round with discovery enabled, or a trackAdvanNet call, can pick them up again.
     */
    public synchronized void start() {
        this.started = true;

        //warm up. Track all AdvanNet registered.
        Iterator<AdvanNetServerInstance> it = this.advanNetDiscoverer.discover();
        while (it.hasNext()) {
            AdvanNetServerInstance instance = it.next();
            try {
                instance.init();
                instance.connect();
                // Put here only after connect() succeeded, so advannets never holds an instance
                // that failed in this loop.
                advannets.put(instance.getId(), instance);
            } catch (AdvanNetException ex) {
                log.error("", ex);
                this.notify(new DummyDiscovererEvent(Type.ERROR, ex));
            } catch (ConnectException ex) {
                if ("Connection refused".equals(ex.getMessage())) {
                    log.error("Server[" + instance.getId() + "] seems down. It has been discarded, please add it later on.");
                    if (log.isDebugEnabled()) { log.debug("", ex); }
                } else {
                    log.error("Server[" + instance.getId() + "] seems busy. It has been discarded, please add it later on.", ex);
                }
                this.notify(new DummyDiscovererEvent(Type.ERROR, ex));					
            } catch (IOException ex) {
                log.error("", ex);
                this.notify(new DummyDiscovererEvent(Type.ERROR, ex));
            }
        }

        //Execute the Discovery for the first time.
        this.doNotExecuteDiscovery = this.doNotExecuteDiscoveryReal;
        // Runs even when every instance failed, because the round itself may still find instances
        // through the discoverer.
        this.executeDiscovery();

    }

    /**
     * Only stops the cron callback from scheduling new rounds. A round that is already scheduled
     * or running still completes, and tracked instances stay connected.
     */
    public synchronized void stop() {
        this.started = false;
    }

    /**
     * shuttingDown is set before taking the permit so that cron firings stop scheduling rounds;
     * the blocking acquire then waits for any running round to release the permit. Instances are
     * shut down but remain in advannets, and the device maps keep their entries.
     */
    public synchronized void shutdown() {
    	this.shuttingDown = true;
		boolean acquired = false;        
        try {
        	this.sem.acquire();
        	acquired = true;
        	
            if (log.isDebugEnabled()) {
                log.debug("Shuting down server instances[" + this.advannets.size() + "]...");
            }
            for (AdvanNetServerInstance instance: this.advannets.values()) {
                try {
                	instance.shutdown();
                } catch (IOException ex) {
                    log.error("Error shuting down AdvanNet server[" + instance.getAddress() + "] instance");
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        } finally {
        	if (acquired) {
        		this.sem.release();
        	}
        }
    }

    /**
     * Shuts down and forgets every instance and device, including allDevices, so a device seen
     * afterwards produces FIRST_HI again. A shutdown failure on one server is logged and does not
     * stop the others.
     */
    public void clear() {
		boolean acquired = false;        
        try {
        	this.sem.acquire();
        	acquired = true;
        	
            for (AdvanNetServerInstance server: this.advannets.values()) {
                try {
                    server.shutdown();
                } catch (IOException ex) {
                    log.info("Server[" + server.getId() + "] may already be shut down. Error message: " + ex.getMessage());
                    if (log.isDebugEnabled()) {
                        log.error("", ex);
                    }
                }
            }

            this.advannets.clear();
            this.devices.clear();
            this.allDevices.clear();
            this.advanNetDiscoverer.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	if (acquired) {
        		this.sem.release();
        	}
        }
    }

    /**
     * Lazily maps each DeviceHolder in the devices map to its Device. It iterates the map's live
     * values view rather than a snapshot.
     */
    public Iterator<Device> discover() {
        return new TransformIterator(this.devices.values().iterator()) {
            public Object transform(Object obj) {
                return ((DeviceHolder) obj).device;
            }
        };

    }

    /**
     * Adds an AdvanNet server to be tracked and their devices.
     * @param address The IP address of the AdvanNet server
     * @throws IOException
     */
    public AdvanNetServerInstance trackAdvanNet(InetAddress address) throws IOException {
		boolean acquired = false;        
        DefaultAdvanNetServerInstance advannet = null;
        try {
        	this.sem.acquire();
        	acquired = true;

            // A fresh instance is obtained from the class factory under "ADVANNET_INSTANCE". The
            // id read after validate() is what deduplicates servers in the loop below.
            advannet = (DefaultAdvanNetServerInstance) 
                ClassFactoryManager.getGlobal().getInstance("ADVANNET_INSTANCE");
            advannet.setAddress(address);
            advannet.validate();
            String advanNetId = advannet.getId();

            //Check it is not already tracked.
            for (AdvanNetServerInstance instance: this.advannets.values()) {
                // A server already tracked under the same id is returned as it is; the new object
                // is dropped without init() or connect().
                if (advanNetId.equals(instance.getId())) {
                    //Already tracked.
                    return instance;
                }
            }
            //We have a brand new server.
            advannet.init();
            // Failures in init() or connect() reach the outer catch blocks, so the server is not
            // put into advannets.
            advannet.connect();
            try {
                this.advannets.put(advanNetId, advannet);
                Set<String> lostDevicesMacs = new HashSet<String>();
                Map<String, Device> firstHiDevices = new HashMap<String, Device>();
                Map<String, Device> hiDevices = new HashMap<String, Device>();
                // The lost set stays empty, so this call only adds devices and notifyListeners
                // cannot send BY here. For example, a server reporting two unseen MACs yields one
                // FIRST_HI event carrying two devices.
                this.updateDevices(advannet, lostDevicesMacs, firstHiDevices, hiDevices);

                //Notify new devices.
                this.notifyListeners(lostDevicesMacs, firstHiDevices, hiDevices);
                return advannet;
            } catch (AdvanNetException ex) {
                log.error("Error initializing AdvanNet instance");
                return null;
            }
        } catch (AdvanNetException ex) {
            if (log.isDebugEnabled()) {
                // The key passed to logWithFrequency includes the address, so each address gets
                // its own key; only the debug branch also passes the exception.
                LogUtil.logWithFrequency(
                    this.getClass().getName() + "ADVANNET_VALIDATION_FAILED" + address, 
                    200, 
                    log, 
                    "AdvanNet instance at ip " + address + " failed validation[" + ex.getError() + "]: " + ex.getMessage(), 
                    ex, 
                    4);
            } else {
                LogUtil.logWithFrequency(
                    this.getClass().getName() + "ADVANNET_VALIDATION_FAILED" + address, 
                    200, 
                    log, 
                    "AdvanNet instance at ip " + address + " failed validation[" + ex.getError() + "]: " + ex.getMessage(), 
                    4);
            }
            this.notify(new DummyDiscovererEvent(Type.ERROR, ex));
            return null;
        } catch (ConnectException ex) {
            if ("Connection refused".equals(ex.getMessage())) {
                log.info("Server[" + address + "] is not an AdvanNet server or is down. It has been discarded, please add it later on.");
                if (log.isDebugEnabled()) { log.debug("", ex); }
            } else {
                log.info("Server[" + address + "] seems busy. It has been discarded, please add it later on.");
                if (log.isDebugEnabled()) { log.debug("", ex); }
            }
            this.notify(new DummyDiscovererEvent(Type.ERROR, ex));					
            // Unlike validation failures, connection failures and other I/O failures are rethrown
            // after the ERROR event, so discoverFromAdvanNet and discoverAtAddress see them.
            throw ex;
        } catch (IOException ex) {
            if (log.isDebugEnabled()) {
                LogUtil.logWithFrequency(
                    this.getClass().getName() + "ADVANNET_VALIDATION_FAILED" + address, 
                    200, 
                    log, 
                    "AdvanNet instance at ip " + address + " failed validation: " + ex.getMessage(), 
                    ex, 
                    4);
            } else {
                LogUtil.logWithFrequency(
                    this.getClass().getName() + "ADVANNET_VALIDATION_FAILED" + address, 
                    200, 
                    log, 
                    "Cannot validate an AdvanNet instance at " + address + ": " + ex.getMessage(), 
                    2);
            }
            this.notify(new DummyDiscovererEvent(Type.ERROR, ex));
            throw ex;
        } catch (InterruptedException ex) {
        	//Stopping operations...
        	log.info("InterruptedException caught. Stopping operations...");
        	return null;
        } finally {
        	if (acquired) {
        		this.sem.release();
        	}
        }
    }

    /**
     * Disposes every device attributed to the server at this address, then stops tracking it and
     * shuts it down; an unknown address does nothing. The devices keep their entries in devices,
     * so the next round reports them as BY unless some instance still reports them.
     */
    public void disposeAdvanNet(InetAddress address) {
		boolean acquired = false;        
        try {
        	this.sem.acquire();
        	acquired = true;

            AdvanNetServerInstance instance = this.getInstanceByAddress(address);
            if (instance != null) {
                Set<String> macs = this.getDeviceMacsForInstance(instance);

                for (String mac: macs) {
                    // The MACs come from devices itself, so each get here finds a holder.
                    instance.disposeDevice(this.devices.get(mac).device);
                }
                this.advannets.remove(instance.getId());
                instance.shutdown();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	if (acquired) {
        		this.sem.release();
        	}
        }
    }

    /**
     * Matches on the instance id stored when the holder was created, not on which instance reports
     * the device now.
     */
    private Set<String> getDeviceMacsForInstance(AdvanNetServerInstance instance) {
        Set<String> s = new HashSet<String>();
        for (DeviceHolder dh: this.devices.values()) {
            if (dh.advannetId.equals(instance.getId())) {
                s.add(dh.mac);
            }
        }
        return s;
    }



    /**
     * Linear scan using NetworkUtil.addressEquals; returns the first match, or null if none
     * matches.
     */
    private AdvanNetServerInstance getInstanceByAddress(InetAddress address) {
        for (AdvanNetServerInstance i: this.advannets.values()) {
            if (NetworkUtil.addressEquals(address, i.getAddress())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Tracks the server if needed, then asks it directly for its full device list rather than
     * reading the devices map. A null from trackAdvanNet, or an AdvanNetException from getDevices,
     * yields an empty iterator; I/O failures from trackAdvanNet propagate.
     */
    public Iterator<Device> discoverFromAdvanNet(InetAddress address) throws IOException {
        AdvanNetServerInstance instance = this.trackAdvanNet(address);
        if (instance != null) {
            try {
                return instance.getDevices();
            } catch (AdvanNetException ex) {
                if (log.isDebugEnabled()) {
                    // Unlike the key in trackAdvanNet, this key has no address, so failures from
                    // all addresses share it.
                    LogUtil.logWithFrequency(
                        this.getClass().getName() + "ADVANNET_VALIDATION_FAILED", 
                        200, 
                        log, 
                        "AdvanNet instance at ip " + address + " failed validation: " + ex.getMessage(), 
                        ex, 
                        4);
                } else {
                    LogUtil.logWithFrequency(
                        this.getClass().getName() + "ADVANNET_VALIDATION_FAILED", 
                        200, 
                        log, 
                        "AdvanNet instance at ip " + address + " failed validation: " + ex.getMessage(), 
                        4);
                }
            }
        }
        return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Executes a protocol discovery round. Includes ALL AdvanNet registered servers.
     */
    private void executeDiscovery() {
        boolean acquired = false;
        try {
        	// tryAcquire does not block. If a round or a tracking call holds the permit, this call
        	// is skipped rather than queued.
        	if (!this.sem.tryAcquire()) {
        		log.warn("executeDiscovery() discovery execution already in progress...");
        		return;
        	}
        	acquired = true;

            SchedulerService service = (SchedulerService) ServiceManager.getGlobal().getService("Scheduler");
            if (!service.isRunning()) {
                service.start();
            }
            // On success the permit is not released here; it passes to ProtocolExecutor, whose
            // finally block releases it. A null result is treated as the task not being scheduled,
            // so the permit is returned at once; otherwise every later round would be blocked.
            if (service.scheduleTask(this.executor, 1, TimeUnit.MILLISECONDS) == null) {
            	this.sem.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception before scheduling returns the permit in the same way.
            if (acquired) {
                this.sem.release();
            }
        }
    }

    /**
     * Merges one instance's report into the maps. Each reported MAC is struck from
     * lostDevicesMacs. An unknown MAC becomes FIRST_HI and is added to both maps, while a MAC
     * present only in allDevices becomes HI and is added back to devices. For example, a device
     * seen in round 1 is FIRST_HI; if it is missing in round 2 it gets BY and leaves devices; if
     * it is back in round 3 it gets HI. A MAC already in devices changes nothing, even when
     * another instance reports it.
     */
    private void updateDevices(AdvanNetServerInstance instance, Set<String> lostDevicesMacs,
            Map<String, Device> firstHiDevices, Map<String, Device> hiDevices) throws AdvanNetException {
        
        Iterator<? extends Device> it = instance.getDevices();
        // A null iterator counts as an instance with no devices. Nothing is struck from
        // lostDevicesMacs, so during a round its earlier devices end up as BY unless another
        // instance reports them.
        if (it != null) {
            while (it.hasNext()) {
                Device candidate = (Device) it.next();
                // MACs are normalized through NetworkUtil.getMacAddress so that both maps and
                // lostDevicesMacs use the same key form.
                String mac = NetworkUtil.getMacAddress(candidate.getNetworkSettings().getMacAddress());
                lostDevicesMacs.remove(mac); //Not lost.
                
                //For FIRST_HI
                if (!this.devices.containsKey(mac) && !this.allDevices.containsKey(mac)) {
                    firstHiDevices.put(mac, candidate);
                    // devices and allDevices receive separate holder objects.
                    this.devices.put(mac, new DeviceHolder(candidate.getID(), mac, instance.getId(), candidate));
                    // Listener registration happens only on a first sighting; an HI re-add does
                    // not register the device again.
                    this.registerDevice(instance, candidate);
                    this.allDevices.put(mac, new DeviceHolder(candidate.getID(), mac, instance.getId(), candidate));
                    
                //For normal HI
                } else if (!this.devices.containsKey(mac) && this.allDevices.containsKey(mac)) {
                    hiDevices.put(mac, candidate);
                    this.devices.put(mac, new DeviceHolder(candidate.getID(), mac, instance.getId(), candidate));
                }
            }
        }
    }

    /**
     * Registers the device with the instance only when it implements AdvanNetServerListener,
     * passing the device both as the listener and as the second argument. Other devices are only
     * logged.
     */
    private void registerDevice(AdvanNetServerInstance instance, Device candidate) {
        if (candidate instanceof AdvanNetServerListener) {
            instance.registerListener((AdvanNetServerListener) candidate, candidate);
        } else {
            LogUtil.logWithFrequency(
                this.getClass().getName() + "_DEVICE_IMPL", 
                200, 
                log, 
                "Device[" + candidate + "] implementor object does not allow Message processing.", 
                3);
        }
    }

    /**
     * Events go out in the order HI, FIRST_HI, BY, each as a single event carrying all of its
     * devices. An empty group sends nothing.
     */
    private void notifyListeners(Set<String> lostDevicesMacs, Map<String, Device> firstHiDevices, 
        Map<String, Device> hiDevices) {

        if (this.generateHi && hiDevices.size() > 0) {
            this.notify(new DummyDiscovererEvent(hiDevices.values(), 
                Type.HI));
        }
        if (firstHiDevices.size() > 0) {
            this.notify(new DummyDiscovererEvent(firstHiDevices.values(), 
                Type.FIRST_HI));
        }
        // The BY devices are looked up in devices before the cleanup below removes them, so the
        // cleanup must stay after this block.
        if (this.generateBye && lostDevicesMacs.size() > 0) {
            Collection<Device> c = new HashSet<Device>();
            for (String mac: lostDevicesMacs) {
                c.add(this.devices.get(mac).device);
            }
            this.notify(new DummyDiscovererEvent(c, Type.BY));
        }
        //Cleaning up.
        Iterator<String> it = lostDevicesMacs.iterator();
        while (it.hasNext()) {
            String mac = it.next();
            this.devices.remove(mac);
        }
    }

    /**
     * Runs on each cron firing. It schedules a round only between start() and stop() and before
     * shutdown(), and it always returns true.
     */
    public boolean callback(CronHandler handler) {
        if (this.started && !this.shuttingDown) {
            this.executeDiscovery();
        }
        return true;
    }

    /**
     * This class is responsible of the actual Discovery protocol implementation.
     * Runs every 15 seconds (or whatever frequency set by the cron)
     */
    private class ProtocolExecutor implements SchedulerServiceCallback {
        /**
         * When true, callbackReal returns true without running a round.
         */
        private boolean paused;

        public String getName() {
            return "DefaultDeviceDiscoverer.ProtocolExecutor";
        }

        public boolean callback() {
            // Runs the round inside a ContextExecute with a null Session and unboxes the Boolean
            // that callbackReal returns.
            return (Boolean) new ContextExecute((Session)null) {
                @Override
                protected Object run(Object o) {
                    return ProtocolExecutor.this.callbackReal();
                }
            }.start();
        }

        public boolean callbackReal() {
            //Pause option.
            if (this.paused) { return true; }
            DefaultDeviceDiscoverer.this.executingDiscoveryRound = true;

            try {
                if (log.isDebugEnabled()) {
                    log.debug("ProtocolExecutor() executing discovery protocol...");
                }

                // Every tracked id and every current MAC starts out as lost and is struck off as
                // instances and devices are seen. Whatever remains in lostDevicesMacs becomes the
                // BY set.
                Set<String> lostInstancesIds = new HashSet<String>(
                    DefaultDeviceDiscoverer.this.advannets.keySet());
                Set<String> lostDevicesMacs = new HashSet<String>(
                    DefaultDeviceDiscoverer.this.devices.keySet());
                Map<String, Device> firstHiDevices = new HashMap<String, Device>();
                Map<String, Device> hiDevices = new HashMap<String, Device>();
                Iterator<AdvanNetServerInstance> ads = this.getAdvanNets();
                while (ads.hasNext()) {
                    AdvanNetServerInstance instance = ads.next();
                    // A tracked instance can appear twice, once from advannets and once from the
                    // discoverer. The second pass finds its MACs already in devices and adds no
                    // events.
                    if (DefaultDeviceDiscoverer.this.advannets.containsKey(instance.getId())) {
                        //Still there.
                        lostInstancesIds.remove(instance.getId());
                        DefaultDeviceDiscoverer.this.updateDevices(instance, lostDevicesMacs, firstHiDevices, hiDevices);
                    } else {
                        //A new AdvanNet instance.
                        instance.init();
                        instance.connect();

                        DefaultDeviceDiscoverer.this.advannets.put(instance.getId(), instance);
                        DefaultDeviceDiscoverer.this.updateDevices(instance, lostDevicesMacs, firstHiDevices, hiDevices);
                    }
                }

                //Lost instances?
                //Devices are already being removed from devices collection.
                //Instances should be removed here.
                DefaultDeviceDiscoverer.this.notifyListeners(lostDevicesMacs, firstHiDevices, hiDevices);
                DefaultDeviceDiscoverer.this.firstDiscoveryRound = true;
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
                log.error("Error: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                return false;
            } finally {
                // Releases the permit that executeDiscovery took, whether the round succeeded or
                // failed.
                DefaultDeviceDiscoverer.this.sem.release();
                DefaultDeviceDiscoverer.this.executingDiscoveryRound = false;
            }
        }

        /**
         * Tracked instances come first; the discoverer's results are appended only when discovery
         * is enabled.
         */
        private Iterator<AdvanNetServerInstance> getAdvanNets() {
            CompoundIterator it = new CompoundIterator();

            //Add tracked AdvanNet servers.
            it.addIterator(DefaultDeviceDiscoverer.this.advannets.values().iterator());
            if (!DefaultDeviceDiscoverer.this.doNotExecuteDiscovery) {
                it.addIterator(DefaultDeviceDiscoverer.this.advanNetDiscoverer.discover());
            }

            return it;
        }
    }

    /**
     * Same lookup with no DeviceSpec, so the add-device step passes a null spec.
     */
    public Device discoverAtAddress(InetAddress address) throws AdvanNetException {
        return this.discoverAtAddress(address, null);
    }

    /**
     * Starts an AdvanNet query to try to find a device at the indicated address.
     *
     * There is the possibility that AdvanNet does not support this feature so
     * requests will start sent to each registered AdvanNet instance trying this
     * operation.
     *
     * Even if a device finally is not appended. The discovery execution will
     * include it next time it runs. Consider to build a retry method if you
     * need it immediately.
     *
     * @param address
     * @return
     */
    public Device discoverAtAddress(InetAddress address, DeviceSpec spec) throws AdvanNetException {
        //Try in regular way.
        Device d = this.getDeviceAtAddress(address);
        // The first check uses allDevices, which still holds devices that have since left, so a
        // device seen earlier is returned even if it is currently absent.
        if (d != null) {
            if (log.isDebugEnabled()) {
                log.debug("Device[" + d.getID() + "] found at address: " + address);
            }
            return d;
        }

        //Try to register a new device.
        try {
            // Next, the address is treated as a possible AdvanNet server, and a device whose own
            // address equals it is returned. I/O failures, including a refused connection, are
            // only logged at debug level.
            Iterator<Device> it = this.discoverFromAdvanNet(address);
            while (it.hasNext()) {
                Device device = it.next();
                if (NetworkUtil.addressEquals(address, device.getNetworkSettings().getAddress())) {
                    return device;
                }
            }
        } catch (IOException ex) {
            if (log.isDebugEnabled()) {
                log.debug("IOError trying to add server: " + address + " as an AdvanNet instance.");
            }
        }

        // If a round is running, this polls every 20 ms until the round ends or
        // waitForDiscoveryEnd elapses; with the default of 10000 ms that is at most about 500
        // sleeps. An interrupt ends the wait early.
        if (this.executingDiscoveryRound) {
	        long now = System.currentTimeMillis();
	        do {
	        	//If a discovery round is ongoing, Give it a chance to end.
	        	if (System.currentTimeMillis() - now < this.waitForDiscoveryEnd) {
		        	try {
		        		Thread.sleep(20);
		        	} catch (InterruptedException e) {
		        		break;
		        	}
		        } else {
		        	break;
		        }
	        } while (this.executingDiscoveryRound);
        }

        //Try the add device feature.        
        if (this.useAddDeviceFeature) {
	        // Finally asks each tracked instance to add the device and returns the first non-null
	        // result. An AdvanNetException from addDevice ends the search and propagates.
	        for (AdvanNetServerInstance advannet: this.advannets.values()) {
	                if (log.isDebugEnabled()) {
	                    log.debug("Requesting device[" + (spec == null ? null : spec.getCompactCode()) + "] at address: " + address + " to server instance: " + advannet.getId());
	                }
	                d = advannet.addDevice(address, spec);
	                if (d != null) {
	                    return d;
	                }
	        }
        }

        // Reached when none of the steps found a device.
        return null;
    }

    /**
     * This method can be used externally only as a hint but it does not means the
     * device is not at the indicated address. It is possible to have some AdvanNet
     * errors leading the method to return null if a device has actually being discovered.
     * @param address
     * @return
     */
    private Device getDeviceAtAddress(InetAddress address) {
        // Iterating a view of a Collections.synchronizedMap requires holding the map's lock, which
        // also keeps updateDevices from putting into it during the scan.
        synchronized (this.allDevices) {
            for (DeviceHolder dh: this.allDevices.values()) {
                if (NetworkUtil.addressEquals(address, dh.device.getNetworkSettings().getAddress())) {
                    return dh.device;
                }
            }
        }
        return null;
    }

    /**
     * advannetId records the instance that reported the device when the holder was created;
     * getDeviceMacsForInstance matches on it.
     */
    private static class DeviceHolder {
        String id, mac, advannetId;
        Device device;
        
        public DeviceHolder(String id, String mac, String advannetId, Device device) {
            this.id = id;
            this.mac = mac;
            this.advannetId = advannetId;
            this.device = device;
        }
    }

	/**
	 * Returns the flag that callbackReal sets; discoverAtAddress polls the same flag.
	 */
	public boolean isDiscoveryRoundOngoing() {
		return this.executingDiscoveryRound;
	}
}

/*
 * Replays inventory messages held by the global DataLogger service back to the listener on a cron
 * schedule. Each tick takes a single-permit semaphore so one replay pass runs at a time, looks up
 * the logger service once, and walks every entry it retrieves. Each entry becomes a
 * RecoverDataLoggerTask queued in the transaction context and committed through
 * SimpleTransactionSupport, and a commit failure triggers rollback. The callback is scheduled only
 * when onInit runs with enabled true.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.device.impl.DefaultInventoryEvent;
import com.welmevio.framework.spec.DataLogger;
import com.welmevio.framework.spec.XMLMarshallableLogger;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.InventoryInjector;
import com.welmevio.util.LogUtil;
import com.welmevio.util.spec.transaction.TransactionContextUtil;
import com.welmevio.util.spec.transaction.TransactionException;
import com.welmevio.util.spec.transaction.TransactionExecutor;
import com.welmevio.util.spec.transaction.TransactionTask;
import com.welmevio.util.transaction.SimpleTransactionSupport;

import java.util.Iterator;
import java.util.concurrent.Semaphore;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallable;

public class DataLoggerInjector extends InitializableBase implements InventoryInjector, CronCallback {

    protected static ClassLog log = ClassLogFactory.getLog("[DATA_INJECTOR]");
    protected DeviceListener listener;
    protected XMLMarshallableLogger dataLogger;
    private Device fakeDevice;
    /**
     * A single permit, taken with tryAcquire, so a tick that finds a pass still running skips its
     * work instead of waiting.
     */
    private Semaphore mutex = new Semaphore(1);
    /**
     * Resolved on the first tick that finds a valid service, then reused;
     * RecoverDataLoggerTask.rollback writes back through it.
     */
    private XMLMarshallableLogger logger;

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();
        // When disabled, no cron specs are registered and fakeDevice stays null, so this class
        // never schedules callback.
        boolean enabled = ch.getBoolean("enabled", true);
        if(enabled) {
            String monitorCronSpec = ch.getString("cronSpec", "* * * * *");
    
            fakeDevice = (Device) ClassFactoryManager.getGlobal().getInstance("FAKE_ADRD_M4_100");
    
            CronManager.getGlobal().addSpecification(monitorCronSpec, this);
            // A second registration with this same callback under the "start" specification,
            // alongside the periodic one.
            CronManager.getGlobal().addSpecification("start", this);
        }
    }

    @Override
    public void setInventoryListener(DeviceListener listener) {
        this.listener = listener;
    }
    
    
    /**
     * execute hands a stored inventory to the listener as a tag read of the fake device (other
     * entries are dropped); when that fails, rollback writes the entry back so it is not lost.
     */
    public class RecoverDataLoggerTask implements TransactionTask {

        private DataLogger.DataLoggerFile<XMLMarshallable> data;

        public RecoverDataLoggerTask(DataLogger.DataLoggerFile<XMLMarshallable> data) {
            this.data = data;
        }
        
        public String getName() {
            // Every instance reports the same name, the nested class's fully qualified name.
            return getClass().getName();
        }

        public void execute() throws Exception {
            // Entries of any other type pass through execute with no effect.
            if (data.getData() instanceof InventoryMessage) {
                DefaultInventoryEvent dde = new DefaultInventoryEvent(fakeDevice);
                dde.setInventory(((InventoryMessage) data.getData()).getInventory());
                dde.setType(DeviceEvent.EventType.TAG_READ);
                listener.notify(dde);
            }
        }

        // Puts the data back into the logger when the transaction is rolled back
        public void rollback() throws Exception {
            logger.log(data.getData(), data.getCtx());
        }
    }

    @Override
    public boolean callback(CronHandler handler) {
        boolean acquired = false;
            try {
                // acquired records whether finally must release; releasing a permit never taken
                // would raise the count to two and let passes overlap.
                if(mutex.tryAcquire()) {
                    acquired = true;
                    
                    if(logger==null) {
                        Object service = ServiceManager.getGlobal().getService("DataLogger");
    
                        // A null or wrongly typed service ends the tick with false and leaves
                        // logger null, so the lookup is retried on the next tick.
                        if (!(service instanceof XMLMarshallableLogger)) {
                            LogUtil.logWithFrequency("LOGGER_SERVICE_1", 200, log, "Invalid logger type: " + (service == null ? "null" : service.getClass().getName()), 3);
                            return false;
                        } else {
                            logger = (XMLMarshallableLogger) service;
                        }
                    }
                    
    
                    // Each retrieved entry gets its own transaction, so a failed commit affects
                    // only that entry.
                    for (Iterator<DataLogger.DataLoggerFile<XMLMarshallable>> it = logger.retrieve(); it.hasNext();) {
                        final DataLogger.DataLoggerFile<XMLMarshallable> file = it.next();
    
                        ((Boolean) (new TransactionExecutor() {
                            @Override
                            protected Object run(Object param) {
                                DataLogger.DataLoggerFile<XMLMarshallable> data = (DataLogger.DataLoggerFile<XMLMarshallable>) param;
                                // The per-entry task is queued in the transaction context before
                                // sts commits.
                                TransactionContextUtil.addTask(new RecoverDataLoggerTask(data));
    
                                SimpleTransactionSupport sts = new SimpleTransactionSupport();
    
                                try {
                                    sts.commit();
                                    return true;
                                } catch (TransactionException e) {
                                    log.error("", e);
                                    try {
                                        sts.rollback();
                                    } catch (TransactionException e2) {
                                        log.error("", e2);
                                    }
                                    return false;
                                }
                            }
                        }).start(file)).booleanValue();
                    }
                } else {
                    // A busy tick still returns true without touching the logger.
                    LogUtil.logWithFrequency(getClass().getName()+"_in_use", 1000, log, "Already logging out data.", 2);
                }
                
                return true;
            } catch (Exception e) {
                log.error("Error recovering data logger data.", e);
            } finally {
                if(acquired) {
                    mutex.release();
                }
            }
        // Reached only when an exception escapes the lookup or the loop.
        return false;
    }


}

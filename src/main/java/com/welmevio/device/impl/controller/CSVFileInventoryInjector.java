/*
 * Watches a configured drop-in directory for new files, turns each added file into an inventory
 * through the subclass's parse, and hands it to the registered listener as a tag-read event of a
 * factory-made fake device. Outcomes are sorted into two pending sets, successes into toDelete and
 * failures into toError. A periodic cron callback then moves those files into the drop-out or
 * drop-error directory. onInit must run before setInventoryListener, because monitoring starts
 * there and only when onInit found both a usable drop-in directory and the file monitor service.
 */
package com.welmevio.device.impl.controller;

import com.welmevio.device.impl.DefaultInventoryEvent;
import com.welmevio.framework.service.FileMonitorService;
import com.welmevio.framework.spec.FileListener;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceListener;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryInjector;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.ihg.framework.service.ServiceManager;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class CSVFileInventoryInjector extends InitializableBase implements InventoryInjector, FileListener, CronCallback {

    protected static ClassLog log = ClassLogFactory.getLog("[DATA_INJECTOR]");
    protected DeviceListener listener;
    protected FileMonitorService fms;
    protected File directoryIn;
    protected File directoryOut;
    protected File directoryError;
    private DeviceEvent dEvent;
    protected Device fakeDevice;

    /**
     * Files parsed and delivered, waiting for a cron tick to move them to drop-out; an entry
     * leaves once moved, found unwritable, or when the out directory is unset.
     */
    protected Set<File> toDelete = new HashSet<File>();
    /**
     * Files whose parse or delivery threw, waiting for a cron tick to move them to drop-error; an
     * entry leaves once moved or found unwritable.
     */
    protected Set<File> toError = new HashSet<File>();

    @Override
    public void onInit() {
        super.onInit();
        ConfigurationHelper ch = getConfigurationHelper();

        try {
            // If building the path or creating the directory throws, the error is logged and
            // onInit carries on, so directoryIn may stay null or name a path that is not a
            // directory.
            directoryIn = new File(ch.getString("drop-in"));
            FileUtil.makeSureDirectoryExists(directoryIn);
        } catch (Exception e) {
            log.error("Error creating reference to in directory: " + directoryIn);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
        }
        // A path that is a plain file or could not be created is dropped here, so
        // setInventoryListener never monitors it; the out and error directories get no such check.
        if (directoryIn != null && !directoryIn.isDirectory()) {
            log.warn("Directory " + ch.getString("drop-in") + " does not point to a real directory.");
            directoryIn = null;
        }

        try {
            directoryOut = new File(ch.getString("drop-out"));
            FileUtil.makeSureDirectoryExists(directoryOut);
        } catch (Exception e) {
            log.error("Error creating reference to out directory: " + directoryOut);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
        }

        try {
            directoryError = new File(ch.getString("drop-error"));
            FileUtil.makeSureDirectoryExists(directoryError);
        } catch (Exception e) {
            log.error("Error creating reference to error directory: " + directoryError);
            if (log.isDebugEnabled()) {
                log.debug("", e);
            }
        }

        fms = (FileMonitorService) ServiceManager.getGlobal().getService("FileMonitorService");

        // Without the service, onInit returns before fakeDevice is fetched and before the cron job
        // is registered, so no files are injected or moved.
        if (fms == null) {
            log.warn("FileMonitorService not defined.");
            return;
        }

        // The default runs the move pass once a minute in standard cron syntax.
        String monitorCronSpec = ch.getString("monitorCronSpec", "*/1 * * * *");

        fakeDevice = (Device) ClassFactoryManager.getGlobal().getInstance("FAKE_ADRD_M4_100");

        // Registering this object makes callback the periodic step that drains toDelete and
        // toError.
        CronManager.getGlobal().addSpecification(monitorCronSpec, this);
    }

    @Override
    public void setInventoryListener(DeviceListener listener) {
        this.listener = listener;

        // Monitoring begins only after the listener is stored, so added files are not reported
        // before there is a listener to notify.
        if (directoryIn != null && fms != null) {
            fms.monitorFile(directoryIn, this);
        }
    }

    /**
     * Must turn the file's contents into an Inventory or throw; a throw sends the file to toError
     * instead of the listener.
     */
    abstract protected Inventory parse(File file) throws Exception;

    @Override
    public boolean callback(CronHandler handler) {
        try {

            // When drop-out is unset, toDelete is cleared and this warning is logged on
            // every tick.
            if (directoryOut != null) {
                // Iterator.remove lets entries be dropped while walking the set; an entry whose
                // move throws IOException is kept and retried on the next tick.
                for(Iterator<File> it = toDelete.iterator();it.hasNext();) {
                    File f = it.next();
                    try {
                        // An unwritable file cannot be moved, so it is scheduled for deletion at
                        // JVM exit and removed from the set so later ticks do not retry it.
                        if(!f.canWrite()) {
                            log.warn("Unable to modify injected file. Processed file: " + f.getName()+" will be kept in drop-in directory: " + directoryIn);
                            f.deleteOnExit();
                        } else {
                            // The target keeps the file name, e.g. drop-in/a.csv becomes
                            // drop-out/a.csv; a false result leaves the file in drop-in but still
                            // drops it from the set.
                            boolean moved = FileUtil.move(f, new File(directoryOut, f.getName()), false, null);
                            if(moved) {
                                log.info("Moved file: " + f.getName() + " to drop-out directory.");
                            } else {
                                log.warn("Unable to move file to drop-out directory. Processed file: " + f.getName()+" will be kept in drop-in directory: " + directoryIn);
                            }
                        }
                        it.remove();
                    } catch (IOException e) {
                        log.error("Error moving file to out directory: " + directoryOut + ". Error: " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                    }
                }
            } else {
                log.warn("Out directory not defined. Processed files will be kept in drop-in directory: " + directoryIn);
                // Clearing keeps the set from growing when there is nowhere to move files.
                toDelete.clear();
            }

            // With no error directory, toError keeps its entries and those files stay in drop-in.
            if (directoryError != null) {
                for(Iterator<File> it = toError.iterator();it.hasNext();) {
                    File f = it.next();
                    try {
                        if(!f.canWrite()) {
                            log.warn("Unable to modify injected file. Processed file: " + f.getName()+" will be kept in drop-in directory: " + directoryIn);
                            f.deleteOnExit();
                        } else {
                            boolean moved = FileUtil.move(f, new File(directoryError, f.getName()), false, null);
                            if(moved) {
                                log.info("Moved file: " + f.getName() + " to drop-error directory.");
                            } else {
                                log.warn("Unable to move file to drop-error directory. Processed file: " + f.getName()+" will be kept in drop-in directory: " + directoryIn);
                            }
                        }
                        it.remove();
                    } catch (IOException e) {
                        log.error("Error moving file to error directory: " + directoryError + ". Error: " + e.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("", e);
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses each file added to the drop-in directory and notifies its inventory to the listener.
     */
    @Override
    public void onFileChange(FileListener.FileChangeEvent event) {
        // Any other event type is ignored.
        if (FileListener.FileChangeEvent.EventType.FILE_ADDED.equals(event.getEventType())) {

            try {
                log.info("Injecting file: " + event.getFile().getName());
                Inventory inv = parse(event.getFile());

                DefaultInventoryEvent dde = new DefaultInventoryEvent(getFakeDevice());

                dde.setInventory(inv);
                dde.setType(DeviceEvent.EventType.TAG_READ);

                //TODO: error handling
                listener.notify(dde);
                // Added only after notify returns, so a file is queued for drop-out only when
                // parsing and delivery both succeeded.
                toDelete.add(event.getFile());
            } catch (Exception e) {
                log.error("Error injecting inventory data from file: " + event.getFile().getName() + ". Error: " + e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("", e);
                }
                // An exception from parse, event building or notify lands the file here.
                toError.add(event.getFile());
            }
        }
    }

    protected Device getFakeDevice() {
        return fakeDevice;
    }


}

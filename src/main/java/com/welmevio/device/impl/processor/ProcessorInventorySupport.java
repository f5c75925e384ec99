package com.welmevio.device.impl.processor;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceController;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.reader.InventoryResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.framework.message.MessageService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The abstract <code>ProcessorInventorySupport</code> class.
 *
 */
public abstract class ProcessorInventorySupport extends InitializableBase implements
        InventoryProcessor {
    /**
     * log
     */
    protected static ClassLog log = ClassLogFactory.getLog("[PROCESSOR]");

    /**
     * Resolver
     */
    protected InventoryResolver resolver;

    /**
     * Message service
     */
    protected MessageService ms;

    /**
     * Execution flag
     */
    protected volatile boolean running = false;

    /**
     * Enable/disable debug mode
     */
    protected boolean debug;

    /**
     * Enable/disable debug perf mode
     */
    protected boolean debugPerf;

    /**
     * Print info mode
     */
    protected boolean verbose;

    /**
     * Enable/disable process
     */
    protected boolean enabled;

    /**
     * Epc encoding
     */
    protected String encoding;

    /**
     * Wait period after an error in the execution loop, in milliseconds
     */
    private long waitPeriodOnError;

    /**
     * The parent processor. May be <code>null</code>
     */
    protected ProcessorInventorySupport parent;

    /**
     * The controller for this processor.
     */
    protected DeviceController controller;

    /**
     * Total cycles executed.
     */
    protected long totalCycles = 0;

    /**
     * The proccesor id, taken from configuration.
     */
    private String id;

    /**
     * Enable/disable conversion from GTIN13 to GTIN14
     */
    protected boolean convertGTIN13toGTIN14;

    /**
     * Defaults: enabled true, debug false, waitPeriodOnError 5000 ms, convertGTIN13toGTIN14 true.
     */
    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        waitPeriodOnError = ch.getLong("waitPeriodOnError", 5000);
        debug = ch.getBoolean("debug", false);
        debugPerf = ch.getBoolean("debugPerf", false);
        verbose = ch.getBoolean("verbose", false);
        enabled = ch.getBoolean("enabled", true);
        encoding = ch.getString("encoding");
        convertGTIN13toGTIN14 = ch.getBoolean("convertGTIN13toGTIN14", true);
        // An empty "encoding" falls back to "epcEncoding".
        if(ObjectHelper.isVoid(encoding)) {
            encoding = ch.getString("epcEncoding");
        }
        id = ch.getString("instance.unique-id");
    }

    /**
     * Restart all variables. Clear all timers, lists, etc.
     */
    public void resetStatus() {
    }

    /**
     * Loops in a infinite cycle while the <code>running</code> flag is up.
     */
    public void start() {
        // Calls process with a null inventory until stop clears running. An InterruptedException
        // ends the loop. Any other exception is logged, then the loop pauses waitPeriodOnError ms
        // before retrying. An interrupt during that pause also ends the loop.
        running = true;
        while (running) {
            try {
                process((Inventory) null);
            } catch (InterruptedException e) {
                log.warn("InterruptedException caught. Stopping execution.");
                return;
            } catch (Exception e) {
                log.warn("exception: " + e.getMessage());
                e.printStackTrace();
                try {
                    Thread.sleep(waitPeriodOnError);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Obtains the parent if available
     * 
     * @return Return the parent processor
     */
    protected InventoryProcessor getParent() {
        return parent;
    }

    /**
     * Obtains the highest level parent if available. If not parent exists, <b>this</b> is
     * returned.
     * 
     * @return The highest level parent
     */
    protected InventoryProcessor getRootParent() {
        // Walks up the parents recursively, so the parent chain must not loop back on itself.
        if (parent == null) {
            return this;
        } else {
            return parent.getRootParent();
        }
    }

    protected void setParent(ProcessorInventorySupport parent) {
        this.parent = parent;
    }

    /**
     * Obtains the controller for this processor.
     * 
     * @return Return the controller for this processor.
     */
    public DeviceController getController() {
        return controller;
    }

    /**
     * Stops the execution
     */
    public synchronized void stop() {
        // Only clears the flag. start returns after the current process call completes.
        running = false;
    }

    @Override
    public abstract void process(Inventory inv) throws Exception;

    /**
     * By default the call propagates down the slave chain.
     */
    @Override
    public Inventory synchProcess(Inventory inv) throws Exception {
        return synchProcess(inv, true);
    }

    @Override
    public Inventory synchProcess(Inventory inv, boolean slavePropagation) throws Exception {
        // Processors that support synchronous processing override this. Otherwise every call
        // throws.
        throw new RuntimeException("NOT_IMPLEMENTED");
    }

    public void setController(DeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void notify(DeviceEvent event) {
    }

    public void notifyDeviceChange(Device device) {
    }

    protected Collection<String> hidden = new HashSet<String>();

    @Override
    @SuppressWarnings("unchecked")
    public Map toXMap() {
        Map m = new LinkedHashMap();
        XMLMarshallableUtil.setString(m, "class",
                ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
        // Only class alias, id, enabled, debug, verbose and encoding are written. debugPerf,
        // waitPeriodOnError and convertGTIN13toGTIN14 are not.
        XMLMarshallableUtil.setString(m, "id", id);
        XMLMarshallableUtil.setBoolean(m, "enabled", enabled);
        XMLMarshallableUtil.setBoolean(m, "debug", debug);
        XMLMarshallableUtil.setBoolean(m, "verbose", verbose);
        XMLMarshallableUtil.setString(m, "encoding", encoding);
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromXMap(Map m) throws InvalidFormatException {
        // "enabled" is read without a default, unlike debug and verbose, which default to false.
        // The id is not read back.
        enabled = XMLMarshallableUtil.getBoolean(m, "enabled");
        debug = XMLMarshallableUtil.getBoolean(m, "debug", false);
        verbose = XMLMarshallableUtil.getBoolean(m, "verbose", false);
        encoding = XMLMarshallableUtil.getString(m, "encoding");
    }

    public void addHiddenAttribute(String att) {
        hidden.add(att);
    }

    public void addHiddenAttributes(Collection<String> atts) {
        hidden.addAll(atts);
    }

    @Override
    public void dispose() {
    }
}

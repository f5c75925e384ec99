/*
 * Base for processors that forward work to a single downstream slave, which forms a chain. onInit
 * and onNotifyReload build the slave from the "slave" configuration. When the slave is also a
 * ProcessorInventorySupport, they link it back to this processor as its parent, so getRootParent
 * can walk up the chain. notify calls and shutdown are passed down unchanged, and toXMap/fromXMap
 * nest the slave's settings under "slave".
 */
package com.welmevio.device.impl.processor;

import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.SlaveProcessor;

import java.util.Collection;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.NotifyReload;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The <code>SlaveInventoryProcessor</code> class.
 *
 */
public abstract class SlaveInventoryProcessor extends ProcessorInventorySupport implements
        SlaveProcessor, NotifyReload {
    protected InventoryProcessor slave;
    protected Map slaveMap;

    @Override
    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        initSlave(ch);
    }

    @SuppressWarnings("unchecked")
    private void initSlave(ConfigurationHelper ch) {
        // The raw slave map is kept alongside the built object, so subclasses can read the slave's
        // configuration.
        slaveMap = ch.getMap("slave");
        slave = (InventoryProcessor) ch.getObject("slave");
        if (slave instanceof ProcessorInventorySupport) {
            ((ProcessorInventorySupport) slave).setParent(this);
        }
    }

    /**
     * Rebuilds the slave from the current configuration and replaces the reference and the parent
     * link.
     */
    public void onNotifyReload() {
        initSlave(getConfigurationHelper());
    }

    public InventoryProcessor getSlave() {
        return slave;
    }

    @Override
    public void notify(DeviceEvent event) {
        if (slave != null) {
            slave.notify(event);
        }
    }

    @Override
    public void notify(ReadEvent data) {
        if (slave != null) {
            slave.notify(data);
        }
    }

    @Override
    public void notify(Collection<ReadEvent> data) {
        if (slave != null) {
            slave.notify(data);
        }
    }

    /**
     * Only passes shutdown down the chain. Subclasses that own threads or loops stop those
     * themselves.
     */
    @Override
    public void shutdown() {
        if (slave != null) {
            slave.shutdown();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setObject(m, "slave", slave);
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromXMap(Map m) throws InvalidFormatException {
        super.fromXMap(m);
        // An existing slave is reconfigured in place. Otherwise a new one is created from the map,
        // and is given this processor as parent.
        Map mm = (Map) m.get("slave");
        if (mm != null) {
            if (slave != null) {
                slave.fromXMap(mm);
            } else {
                slave = (InventoryProcessor) ClassFactoryManager.getGlobal().getInstance(
                        mm);
                if (slave instanceof ProcessorInventorySupport) {
                    ((ProcessorInventorySupport) slave).setParent(this);
                }
            }
        }
    }
}

/*
 * Abstract device support for the ADRD-M4-100 board that adds sensor, GPIO, buzzer, speaker and
 * multiplexer control on top of ADRD_DeviceSupport. onInit registers the fixed sensors, hands the
 * reader to the MCU (or swaps in a simulator MCU when only simulated readers are present) and
 * binds the GPI trigger; the humidity sensor is added later by init() because it depends on the
 * device code in spec. Many reader calls first make sure the device is connected, then run inside
 * an EnsureRFOff block sharing rfidSemaphore, casting the reader to ADRD_M4_100_Module. The
 * firmware version constants choose between asynchronous and synchronous reader commands, and
 * reader failures are mostly rethrown as DeviceException with code 17.
 */
package com.welmevio.product;

import com.welmevio.device.impl.DefaultDeviceSpec;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.device.impl.trigger.ADRD_M4_100_GPITrigger;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.mcu.impl.msp430.MSP430;
import com.welmevio.mcu.impl.msp430.MSP430ForSimulators;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.reader.impl.welmevio.ADRD_M4_100_Module;
import com.welmevio.reader.impl.simulator.ReaderSimulator;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.mcu.MCU;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.DependenceUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.SensorUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.GenericVersion;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * onInit casts this to ADRD_M4_100 whenever the trigger is an ADRD_M4_100_GPITrigger, so a
 * subclass used with that trigger must be an ADRD_M4_100 instance.
 */
@SuppressWarnings("unused")
public abstract class ADRD_M4_100Support extends ADRD_DeviceSupport {

    public static final DeviceSpec.FirmwareVersion FIRMWARE_2_0 = new DefaultDeviceSpec.DefaultFirmwareVersion("2", "0");
    public static final DeviceSpec.FirmwareVersion FIRMWARE_2_1 = new DefaultDeviceSpec.DefaultFirmwareVersion("2", "1");
    public static final DeviceSpec.FirmwareVersion FIRMWARE_2_2 = new DefaultDeviceSpec.DefaultFirmwareVersion("2", "2");
    public static final DeviceSpec.FirmwareVersion FIRMWARE_2_3 = new DefaultDeviceSpec.DefaultFirmwareVersion("2", "3");
    /**
     * Feature gates are aliases of the release constants, and callers test them with
     * DeviceUtil.isFirmwareVersionGreaterEquals; ASYNCH_SUPPORT is 2.0, GPO operation and
     * keepalive are 2.2, and 256-length messages are 2.3.
     */
    public static final DeviceSpec.FirmwareVersion ASYNCH_SUPPORT = FIRMWARE_2_0;
    public static final DeviceSpec.FirmwareVersion MESSAGE_LENGTH_256_SUPPORT = FIRMWARE_2_3;
    public static final DeviceSpec.FirmwareVersion GPO_OPERATION_SUPPORT = FIRMWARE_2_2;
    public static final DeviceSpec.FirmwareVersion GPO_KEEPALIVE_SUPPORT = FIRMWARE_2_2;

    /**
     * This is the minimum reader version for per-antenna power. verifyAntenna compares it against
     * getVersion(), not against the spec firmware.
     */
    protected static final GenericVersion FW_PORTLIST_POWER = new SoftwareVersion("2", "1");
    /**
     * init() sets this once the spec-dependent humidity check has run, and getSupportedSensors
     * reads it so that later calls skip init().
     */
    protected boolean inited = false;

    public ADRD_M4_100Support() {
        super();
    }

    /**
     * disableSensors comes from configuration and defaults to false. When it is true, neither this
     * method nor init() adds any sensor.
     */
    public void onInit() {

        disableSensors = getConfigurationHelper().getBoolean("disableSensors", false);
        if (!disableSensors) {
            // Ids 1, 3 and 4 are the ids later passed to reader.sensor(id). Id 2 (humidity) is
            // left out here because it needs the device code.
            sensors.put("1", new SensorImpl("1", Sensor.SENSOR_TYPE.SENSOR_LIGHT, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.LIGHT_APDS_9007_020__3_3V)));
            sensors.put("3", new SensorImpl("3", Sensor.SENSOR_TYPE.SENSOR_AUX_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___3_3V)));
            sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_POE_TEMPERATURE, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___3_3V)));
        }
        super.onInit();

        // The reader goes to the MCU's slave when that slave is an MSP430, and otherwise to the
        // MCU itself. A null mcu gives a null slave and skips the first two branches.
        MCU slave = mcu != null ? mcu.getSlave() : null;

        // When any real reader is present, the reader must be an ADRD100Support, because it is
        // cast to that type before being handed to the MSP430.
        if (slave instanceof MSP430 && !DeviceUtil.containsOnlySimulators(this))
            ((MSP430) slave).setReader((ADRD100Support) reader);
        else if (mcu instanceof MSP430 && !DeviceUtil.containsOnlySimulators(this))
            ((MSP430) mcu).setReader((ADRD100Support) reader);
        else if (mcu instanceof MSP430) {
            // This branch is reached only when mcu is an MSP430 and every reader is a simulator.
            // The MSP430ForSimulators is built from the "mcu" configuration map and linked to this
            // device and the ReaderSimulator, and its no-argument init() is called only after both
            // are set.
            if (log.isDebugEnabled())
                log.info("Device[" + getID() + "] using a MCU simulator.");
            mcu = new MSP430ForSimulators();
            ((MSP430ForSimulators) mcu).init(getConfigurationHelper().getMap("mcu"));
            ((MSP430ForSimulators) mcu).setDevice(this);
            ((MSP430ForSimulators) mcu).setReader((ReaderSimulator) reader);
            mcu.init();
        }

        // The GPI trigger built by getGPITrigger receives its device here.
        if (trigger instanceof ADRD_M4_100_GPITrigger) ((ADRD_M4_100_GPITrigger) trigger).setDevice((ADRD_M4_100) this);

    }

    /**
     * Lazily adds the sensors that depend on the device code.
     */
    private synchronized void init() {

        // Id 2 is added only when sensors are enabled and CodeUtil.hasHumiditySensor accepts the
        // spec's code. A missing spec or code leaves the sensors unchanged but still sets inited.
        if (!disableSensors && spec != null && spec.getCode() != null && CodeUtil.hasHumiditySensor(spec.getCode())) {
            sensors.put("2", new SensorImpl("2", Sensor.SENSOR_TYPE.SENSOR_HUMIDITY, new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.HUMIDITY_HIH_5030_001)));
        }

        inited = true;

    }

    /**
     * A configured sub-band with more than 32 carriers is rejected unless the spec firmware is at
     * least 2.3. For example, 50 carriers on firmware 2.2 throws, while 50 carriers on 2.3 or 20
     * carriers on 2.2 passes. With no spec, null is passed to the version check. The
     * RuntimeException escapes before super.loadComplete() runs, whereas a ParamException from
     * reading the region is printed and loading continues.
     */
    @Override
    public void loadComplete() {
        try {
            EpcGen2.REGION r = (EpcGen2.REGION) getParameter(ReaderParam.RF_REGION);
            if (r != null && r.getSubBand() != null) {
                if (!DeviceUtil.isFirmwareVersionGreaterEquals(getSpec() != null ? getSpec().getFirmware() : null, ADRD_M4_100.MESSAGE_LENGTH_256_SUPPORT)) {
                    int[] carriers = r.getSubBand().getCarriers();
                    if (carriers.length > 32) {
                        throw new RuntimeException("The device firmware[" + (getSpec() != null ? getSpec().getFirmware() : null) + "] does not support using this sub-band. Upgrade to firmware: " + ADRD_M4_100.MESSAGE_LENGTH_256_SUPPORT);
                    }
                }
            }
        } catch (ParamException e) {
            e.printStackTrace();
        }
        super.loadComplete();
    }

    /**
     * Every GPI trigger for this board is an ADRD_M4_100_GPITrigger on the given lines with the
     * flag true; the id is not used.
     */
    @Override
    protected ReadTrigger getGPITrigger(String id, int[] lines) {
        return new ADRD_M4_100_GPITrigger(this, lines, true);
    }

    @Override
    protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf) {
        return null;
    }

    /**
     * Only an antenna whose conf sets a power is checked. If getVersion() compares below 2.1 (for
     * example 2.0), the method logs a warning and throws; version 2.1 or later passes.
     */
    @Override
    protected void verifyAntenna(Antenna antenna) throws RuntimeException {

        if (antenna.getConf() != null && antenna.getConf().getPower() != null) {
            int res = DependenceUtil.compareVersions(getVersion(), FW_PORTLIST_POWER);
            if (res < 0) {
                log.warn("ADRD-M4-100[" + getID() + "] Trying to use a feature[/reader/radio/portReadPowerList] not supported in fw: " + getVersion() + ". It requires fw: " + FW_PORTLIST_POWER);
                throw new RuntimeException("ADRD-M4-100[" + getID() + "] Trying to use a feature[/reader/radio/portReadPowerList] not supported in fw: " + getVersion() + ". It requires fw: " + FW_PORTLIST_POWER);
            }
        }

    }

    public void setGPO(final int line, final boolean high) throws DeviceException {
        GPO(line, high);
    }

    /**
     * From firmware 2.0 the module's asynchronous call is used directly, with no EnsureRFOff.
     * Older or lower firmware goes through setGPOSynch, which wraps the call in EnsureRFOff.
     */
    public void GPO(final int line, final boolean high) throws DeviceException {
        if (DeviceUtil.isFirmwareVersionGreaterEquals(getFirmwareVersion(), ASYNCH_SUPPORT))
            setGPOAsynch(line, high);
        else
            setGPOSynch(line, high);
    }

    /**
     * Any exception becomes DeviceException 17, including a ClassCastException when the reader is
     * not an ADRD_M4_100_Module.
     */
    public void setGPOAsynch(final int line, final boolean high) throws DeviceException {

        makeSureIsConnected();

        try {

            ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
            reader.setGPOAsynch(line, high);

        } catch (Exception e) {
            throw new DeviceException(17, e);
        }

    }

    /**
     * A DeviceException thrown from the EnsureRFOff block is rethrown unchanged so that its code
     * is kept; any other exception is wrapped with code 17. The same pattern recurs in the
     * block-based methods below.
     */
    public void setGPOSynch(final int line, final boolean high) throws DeviceException {

        makeSureIsConnected();

        try {

            new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    RFIDReader reader = ADRD_M4_100Support.this.getReader();
                    try {
                        reader.setGPO(line, high);
                        return null;
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                }
            }.start();
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }

    }

    /**
     * Unlike the GPO setters, this method connects by itself instead of calling
     * makeSureIsConnected. It then hands a GPOOp to executeOp with the line stored under
     * MCU_GPO_OP_LINE, passing ton, toff and total through unchanged.
     */
    public void GPOOperation(int line, boolean high, int ton, int toff, int total) throws DeviceException {

        if (!isConnected())
            try {
                connect();
            } catch (IOException e) {
                throw new DeviceException(17, e);
            }

        try {
            GPOOp op = new GPOOp(line, high, ton, toff, total);

            Map params = new HashMap<>();
            params.put(MCUParam.MCU_GPO_OP_LINE, line);

            executeOp(op, params);
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The output states are read straight from the reader without EnsureRFOff, after connecting if
     * needed.
     */
    public boolean[] getGPO() throws DeviceException {

        if (!isConnected())
            try {
                connect();
            } catch (IOException e) {
                throw new DeviceException(17, e);
            }

        try {
            return getReader().getGPO();
        } catch (RFIDReaderException e) {
            throw new DeviceException(17, e);
        }
    }

    public boolean GPI(final int line) throws DeviceException {
        return getGPI(line);
    }

    public boolean getGPI(final int line) throws DeviceException {

        makeSureIsConnected();

        try {

            Object ret = new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        return reader.getGPI(line);
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                }
            }.start();

            // A null result from the block is reported as false, so it cannot be told apart from a
            // low line.
            return ret == null ? false : (Boolean) ret;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The public form always reads the module inside EnsureRFOff.
     */
    public boolean[] getGPIAll() throws DeviceException {
        return getGPIAllInternal(true);
    }

    private boolean[] getGPIAllInternal(final boolean ensureRFOff) throws DeviceException {

        makeSureIsConnected();

        try {

            // with only simulated readers the GPI lines are those of the simulated MCU's GPIO
            if (DeviceUtil.containsOnlySimulators(this)) {
                GPIOManagement gpio = getMCU().getGPIOManagement();
                boolean[] all = new boolean[gpio.getGPINumber()];
                for (int i = 0; i < all.length; i++)
                    all[i] = gpio.getGPI(i + 1);
                return all;
            }
            // Passing false reads the module directly. gpioAll uses this path because it already
            // runs inside its own EnsureRFOff block.
            if (ensureRFOff)
                return (boolean[]) new EnsureRFOff(this, rfidSemaphore) {
                    @Override
                    public Object run() throws IOException, DeviceException {
                        ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                        try {
                            return reader.getGPIAll();
                        } catch (RFIDReaderException e) {
                            throw new DeviceException(17, e);
                        }
                    }
                }.start();
            ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
            return reader.getGPIAll();

        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * Both branches connect and call the module directly, without EnsureRFOff. Firmware 2.0 or
     * later uses setGPOAllAsynch, and older firmware uses setGPOAll.
     */
    @Override
    public void GPOAll(boolean high) throws DeviceException {
        if (DeviceUtil.isFirmwareVersionGreaterEquals(getFirmwareVersion(), ASYNCH_SUPPORT)) {

            makeSureIsConnected();
            try {
                ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
                reader.setGPOAllAsynch(high);
            } catch (Exception e) {
                throw new DeviceException(17, e);
            }

        } else {

            makeSureIsConnected();
            try {
                ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
                reader.setGPOAll(high);
            } catch (Exception e) {
                throw new DeviceException(17, e);
            }
        }
    }

    /**
     * The call is sent straight to the module with no firmware check and no EnsureRFOff; ton, toff
     * and total are passed unchanged.
     */
    public void buzzAsynch(int ton, int toff, int total) throws DeviceException {

        makeSureIsConnected();

        try {

            ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
            reader.buzzAsynch(ton, toff, total);

        } catch (Exception e) {
            throw new DeviceException(17, e);
        }

    }

    public void speak(int freq, int volume, int ton, int toff, int total) throws DeviceException {
        speaker(freq, volume, ton, toff, total);
    }

    public void speaker(int freq, int volume, int ton, int toff, int total) throws DeviceException {
        if (DeviceUtil.isFirmwareVersionGreaterEquals(getFirmwareVersion(), ASYNCH_SUPPORT)) {
            speakerAsynch(freq, volume, ton, toff, total);
        } else {
            speakerAsynch(freq, volume, ton, toff, total);
        }
    }

    public void speakerAsynch(int freq, int volume, int ton, int toff, int total) throws DeviceException {

        if (!isConnected())
            try {
                connect();
            } catch (IOException e) {
                throw new DeviceException(17, e);
            }

        try {
            SpeakerOp op = new SpeakerOp(freq, volume, ton, toff, total);

            Map params = new HashMap<>();
            params.put(MCUParam.MCU_SPEAKER_OP_LINE, 1);

            executeOp(op, params);
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The id is looked up before connecting, and an unknown id fails with DeviceException code 0.
     * The humidity sensor id 2 exists only after getSupportedSensors has run init().
     */
    public float sensor(final String sensorID) throws DeviceException {

        final Sensor s = sensors.get(sensorID);

        if (s == null) {
            log.warn("Cannot find sensor with id: " + sensorID);
            throw new DeviceException(0);
        }

        makeSureIsConnected();

        try {

            Object ret = new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        return reader.sensor(sensorID);
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                }
            }.start();

            // The raw reading is converted by SensorUtil.convert with the sensor and the spec. A
            // null reading gives Float.NaN instead of a conversion.
            return ret == null ? Float.NaN : SensorUtil.convert(s, (Float) ret, getSpec());
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * Every supported sensor is read inside one EnsureRFOff block, and the results are keyed by
     * sensor type name. When two sensors share a type, only the value read last is kept.
     */
    public Map<String, Float> sensorAll() throws DeviceException {

        makeSureIsConnected();

        try {

            Map<String, Float> ret = (Map<String, Float>) new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        Map<String, Float> m = new HashMap<String, Float>();

                        for (Sensor s : ADRD_M4_100Support.this.getSupportedSensors())
                            m.put(s.getType().toString(), SensorUtil.convert(s, reader.sensor(s.getId()), ADRD_M4_100Support.this.getSpec()));

                        return m;
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                }
            }.start();

            return ret;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The method builds one insertion-ordered map: converted sensor values keyed by type name,
     * then GPI1..GPIn, then GPO1..GPOn, all numbered from 1. For example, two inputs and one
     * output add GPI1, GPI2 and GPO1 after the sensors.
     */
    public Map<String, Object> gpioAll() throws DeviceException {

        makeSureIsConnected();

        try {

            Object ret = new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    RFIDReader reader = ADRD_M4_100Support.this.getReader();
                    try {
                        Map<String, Object> tmp = new LinkedHashMap<String, Object>();

                        // the board sensors are read through the reader module, which a simulated device lacks
                        if (!DeviceUtil.containsOnlySimulators(ADRD_M4_100Support.this))
                            for (Sensor s : ADRD_M4_100Support.this.getSupportedSensors())
                                tmp.put(s.getType().toString(), SensorUtil.convert(s, ((ADRD_M4_100_Module) reader).sensor(s.getId()), ADRD_M4_100Support.this.getSpec()));

                        String name = "GPI";
                        int index = 1;
                        // The internal form is called with false so that no second EnsureRFOff
                        // block is opened inside this one.
                        for (boolean b : ADRD_M4_100Support.this.getGPIAllInternal(false))
                            tmp.put(name + index++, b);

                        name = "GPO";
                        index = 1;
                        // Output states come through the plain RFIDReader interface, without the
                        // ADRD_M4_100_Module cast used for the sensors.
                        for (boolean b : reader.getGPO())
                            tmp.put(name + index++, b);

                        return tmp;
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                }
            }.start();

            return (Map<String, Object>) ret;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The block returns true once the module call completes. The false branch applies only if the
     * block yields null.
     */
    public boolean resetM6e() throws DeviceException {

        makeSureIsConnected();

        try {

            Object ret = new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        reader.resetM6e();
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                    return true;
                }
            }.start();

            return ret == null ? false : (Boolean) ret;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * Both bit masks go to the module unchanged inside EnsureRFOff; fastMuxModeOff is the matching
     * call and takes no arguments.
     */
    public void fastMuxModeOn(final int mux1Bits, final int mux2Bits) throws DeviceException {

        makeSureIsConnected();

        try {

            new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        reader.fastMuxModeOn(mux1Bits, mux2Bits);
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                    return null;
                }
            }.start();

        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    public void fastMuxModeOff() throws DeviceException {

        makeSureIsConnected();

        try {

            new EnsureRFOff(this, rfidSemaphore) {
                @Override
                public Object run() throws IOException, DeviceException {
                    ADRD_M4_100_Module reader = (ADRD_M4_100_Module) ADRD_M4_100Support.this.getReader();
                    try {
                        reader.fastMuxModeOff();
                    } catch (RFIDReaderException e) {
                        throw new DeviceException(17, e);
                    }
                    return null;
                }
            }.start();

        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(17, e);
        }
    }

    /**
     * The module's firmware info is queried without connecting and without EnsureRFOff. It is then
     * stored as the spec's firmware via DeviceUtil.createFirmware, and the spec is returned as
     * XML. A spec that is not a DeviceSpecSetter yields null, but only after the query has run.
     */
    public XMLMarshallable getInfo() throws DeviceException {
        ADRD_M4_100_Module reader = (ADRD_M4_100_Module) getReader();
        try {
            FirmwareInfo fi = reader.getInfo();
            if (!(spec instanceof DeviceSpecSetter))
                return null;
            DeviceSpecSetter setter = (DeviceSpecSetter) spec;
            setter.setFirmware(DeviceUtil.createFirmware(fi));
            return DeviceUtil.toXML(spec);
        } catch (RFIDReaderException e) {
            throw new DeviceException(17, e);
        }

    }

    /**
     * init() only puts id 2 and sets inited, so calling it again leaves the same set of sensors.
     */
    @Override
    public Collection<Sensor> getSupportedSensors() {
        if (!inited)
            init();
        return super.getSupportedSensors();
    }


}

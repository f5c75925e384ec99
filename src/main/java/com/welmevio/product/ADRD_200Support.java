/*
 * Base for 200-series devices that routes GPIO, buzzer, speaker and sensor access through the
 * attached MCU. onInit reads the buzzer and speaker line numbers and sizes a cached output array
 * from the MCU's GPO count, so it must run before any GPO call. GPO updates that cache, which
 * later feeds getCurrentGPO and gpioAll, while inputs and sensors are read live. Timed outputs,
 * the buzzer and the speaker are sent to executeOp as ops keyed by a line parameter.
 */
package com.welmevio.product;

import com.welmevio.device.impl.trigger.ADRD_Series200_GPIStartStopTrigger;
import com.welmevio.device.impl.trigger.ADRD_Series200_GPITrigger;
import com.welmevio.mcu.impl.linux.LinuxSensorFeature;
import com.welmevio.os.OSManager;
import com.welmevio.os.io.Sensor;
import com.welmevio.reader.impl.thingmagic.ThingMagicOEMSerialSeries200;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.SensorUtil;
import com.welmevio.util.net.NetworkSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallable;

public abstract class ADRD_200Support extends ADRD_DeviceSupport {

	/**
	 * Last level written per output line, with line n stored at index n-1; only GPO updates it, so
	 * it reflects requested states rather than read-back ones.
	 */
	protected boolean[] lastGPO = null;

	private int buzzerNumber;
	private int speakerNumber;
	private int gpoNumber;
	private int gpiNumber;

	protected abstract String getGPIOType();

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = this.getConfigurationHelper();
		this.buzzerNumber = ch.getInt("buzzerNumber", 1);
		this.speakerNumber = ch.getInt("speakerNumber", 1);
		// Without an MCU both counts stay 0, which leaves lastGPO empty and makes getGPIAll return
		// an empty array.
		if (mcu != null) {
			gpiNumber = mcu.getGPIOManagement().getGPINumber();
			gpoNumber = mcu.getGPIOManagement().getGPONumber();
		}
		this.lastGPO = new boolean[this.gpoNumber];
		for (int i = 0; i < this.gpoNumber; i++) {
			this.lastGPO[i] = false;
		}
	}

	@Override
	protected ReadTrigger getGPITrigger(String id, int[] positions) {
		ReadTrigger ret = null;
		if ("ADRD_Series200_GPITrigger".equals(id)) {
			ret = new ADRD_Series200_GPITrigger(this, positions, true);
		} else if ("ADRD_Series200_GPIStartStopTrigger".equals(id)) {
			ret = new ADRD_Series200_GPIStartStopTrigger(this, positions, true);
		}
		return ret;
	}

	protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf) {
		ReadTrigger ret = null;
		if ("ADRD_Series200_GPITrigger".equals(id)) {
			ret = new ADRD_Series200_GPITrigger(this, conf, true);
		} else if ("ADRD_Series200_GPIStartStopTrigger".equals(id)) {
			ret = new ADRD_Series200_GPIStartStopTrigger(this, conf, true);
		}
		return ret;
	}

	@Override
	public void loadComplete() {

		super.loadComplete();
		// Only a ThingMagic series-200 serial reader is handed the MCU; other reader types are
		// left as they are.
		if (mcu != null && reader instanceof ThingMagicOEMSerialSeries200) {
			((ThingMagicOEMSerialSeries200) reader).setMcu(mcu);
		}
	}

	@Override
	public NetworkDevice getNetworkDevice() {
		return this.mcu == null ? null : this.mcu.getNetworkDevice();
	}

	/**
	 * Returns the MCU's network address, falling back to the ip field when there is no MCU or any
	 * step of the lookup throws.
	 */
	public String getIP() {
		if (this.mcu != null) {
			try {

				return mcu.getNetworkDevice().getNetwork().getAddress()
						.getHostAddress();
			} catch (Exception e) {
				if (LogUtil.shouldLogWithTimeFrequency(this.getClass()
						.getName() + "" + this.getID() + "OIP", 600000L)) {
					log.info("Device["
							+ this.getID()
							+ "] Cannot retrieve device IP. Are we running networkless? Error message: "
							+ e.getMessage());
					if (log.isDebugEnabled()) {
						log.error("", e);
					}
				}
			}
		}

		return ip;
	}

	@Override
	public byte[] getMac() {
		byte[] mac = null;
		// Prefers the MAC of the eth0 interface and uses the inherited value only when no eth0
		// settings exist.
		NetworkSettings ns = OSManager.getGlobal().getNetworkManager()
				.getSettings("eth0");
		mac = ns == null ? super.getMac() : ns.getMacAddress();
		return mac;
	}

	@Override
	public void setGPO(int line, boolean on) throws DeviceException {

		this.GPO(line, on);

	}

	public void GPO(int line, boolean on) throws DeviceException {
		try {
			this.getMCU().getGPIOManagement().setGPO(line, on);
			this.lastGPO[line - 1] = on;
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Schedules a timed output pattern through executeOp, keyed by the line; lastGPO is not
	 * touched, so getCurrentGPO may not match the pin afterwards.
	 */
	public void GPOOperation(int line, boolean on, int ton, int until,
			int interval) throws DeviceException {
		try {
			GPOOp op = new GPOOp(line, on, ton, until, interval);
			Map params = new HashMap();
			params.put(MCUParam.MCU_GPO_OP_LINE, line);
			executeOp(op, params);

		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Returns the cached array itself, so any change a caller makes to it alters the cache.
	 */
	public boolean[] getCurrentGPO() throws DeviceException {

		return this.lastGPO;
	}

	public boolean GPI(int line) throws DeviceException {
		return this.getGPI(line);
	}

	public boolean getGPI(int line) throws DeviceException {
		try {
            // Lines for which isGPIOLine(line, false) is false read as false rather than raising
            // an error.
            if (!this.getMCU().getGPIOManagement().isGPIOLine(line, false)) return false;
			return this.getMCU().getGPIOManagement().getGPI(line);
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Reads inputs 1 to gpiNumber one by one, so a single failing line aborts the whole read.
	 */
	public boolean[] getGPIAll() throws DeviceException {
		boolean[] all = new boolean[gpiNumber];

		for (int i = 0; i < gpiNumber; i++) {
			all[i] = this.getGPI(i + 1);
		}
		return all;
	}

	/**
	 * Builds an ordered snapshot: sensor values keyed type_id first, then live inputs GPI1, GPI2
	 * and so on, then cached outputs GPO1 and onward; for example, two inputs and one output add
	 * GPI1, GPI2 and GPO1.
	 */
	public Map<String, Object> gpioAll() throws DeviceException {
		this.makeSureIsConnected();
		try {
			Map<String, Object> tmp = new LinkedHashMap<String, Object>();
			for (Sensor s : getSupportedSensors()) {
				tmp.put(s.getType().toString() + "_" + s.getId(),
						this.sensor(s.getId()));
			}
			String name = "GPI";
			int index = 1;
			for (boolean b : this.getGPIAll()) {

				tmp.put(name + (index++), b);
			}
			name = "GPO";
			index = 1;
			for (boolean b : this.lastGPO) {

				tmp.put(name + (index++), b);
			}

			return tmp;
		} catch (DeviceException e) {
			throw e;
		} catch (Exception e) {

			throw new DeviceException(17, e);
		}
	}

	/**
	 * Drives the configured buzzer line; a failure is logged, with the stack trace only at debug
	 * level, before being wrapped as code 17.
	 */
	public void buzz(int ton, int until, int interval) throws DeviceException {
		try {
			BuzzerOp op = new BuzzerOp(ton, until, interval);
			Map params = new HashMap();
			params.put(MCUParam.MCU_BUZZER_OP_LINE, buzzerNumber);
			executeOp(op, params);
		} catch (Exception e) {
			log.error("buzz() Error: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
			throw new DeviceException(17, e);
		}
	}

	public void buzzer(int ton, int until, int interval) throws DeviceException {
		this.buzz(ton, until, interval);
	}

	public void speak(int freq, int volume, int ton, int toff, int total)
			throws DeviceException {

		this.speaker(freq, volume, ton, toff, total);
	}

	public void speaker(int freq, int volume, int ton, int toff, int total)
			throws DeviceException {
		try {
			SpeakerOp op = new SpeakerOp(freq, volume, ton, toff, total);
			Map params = new HashMap();
			params.put(MCUParam.MCU_SPEAKER_OP_LINE, speakerNumber);
			executeOp(op, params);
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * The ID must be registered in sensors and must also parse as an int. For example, "3" selects
	 * MCU sensor feature 3 and analog channel 3, and the raw reading is then converted using the
	 * sensor and the device spec.
	 */
	public float sensor(String sensorID) throws DeviceException {
		Sensor s = sensors.get(sensorID);
		if (s == null) {
			log.warn("Cannot find sensor with id: " + sensorID);
			throw new DeviceException(0);
		}
		LinuxSensorFeature feature = null;
		try {
			feature = (LinuxSensorFeature) this.getMCU().getFeature(
					SensorFeature.class, Integer.parseInt(sensorID));
		} catch (NumberFormatException e) {
			throw new DeviceException(0, e);
		}
		if (feature == null) {
			throw new DeviceException(0);
		}
		try {
			return SensorUtil.convert(feature.getSensor(), this.getMCU()
					.getGPIOManagement().getADvalue(Integer.parseInt(sensorID)),
					this.getSpec());
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Keys are type_id with no defined order; a failure on any sensor discards the whole map and
	 * raises code 17.
	 */
	public Map<String, Float> sensorAll() throws DeviceException {
		try {
			Map<String, Float> m = new HashMap<String, Float>();
			for (Sensor s : this.getSupportedSensors()) {
				m.put(s.getType().toString() + "_" + s.getId(),
						this.sensor(s.getId()));
			}
			return m;
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	public boolean resetM6e() throws DeviceException {

		// The cast sits outside the try, so a reader of another type surfaces as
		// ClassCastException rather than DeviceException; the two fast-mux methods below behave
		// the same way.
		ADRD_200Support reader = (ADRD_200Support) getReader();
		try {
			reader.resetM6e();
			return true;
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	public void fastMuxModeOn(int port, int savedport) throws DeviceException {
		ADRD_200Support reader = (ADRD_200Support) getReader();
		try {
			reader.fastMuxModeOn(port, savedport);
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	public void fastMuxModeOff() throws DeviceException {
		ADRD_200Support reader = (ADRD_200Support) getReader();
		try {
			reader.fastMuxModeOff();
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Stamps the fixed firmware version 3, revision 0, onto the spec and returns it as XML; a spec
	 * that cannot be written to yields null.
	 */
	public XMLMarshallable getInfo() throws DeviceException {
		FirmwareInfo fi = new FirmwareInfo();
		fi.setFirmwareVersion(3);
		fi.setFirmwareRevision(0);
		if (this.spec instanceof DeviceSpecSetter) {
			DeviceSpecSetter setter = (DeviceSpecSetter) this.spec;
			setter.setFirmware(DeviceUtil.createFirmware(fi));
			return DeviceUtil.toXML(this.spec);
		}
		return null;
	}

}

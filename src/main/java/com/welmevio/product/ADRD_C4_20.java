/*
 * Device support for a C-module reader, where GPIO access goes through the RFID reader and each
 * sensor feature is given that reader before it runs. GPIO reads and writes, except getGPO, run
 * after makeSureIsConnected inside an EnsureRFOff block that shares rfidSemaphore. onInit
 * registers two IC-temperature sensors with ids "1" and "2". All buzzer and speaker calls fail
 * with DeviceException code 18, and getSpec refuses to return a writable spec that lacks firmware.
 */
package com.welmevio.product;

import com.welmevio.adrd_m4_100.ADRD_M4_100_Ethernet;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.mcu.impl.adrdc20.ADRD_C4_20SensorFeature;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.reader.impl.welmevio.ADRD_C_Module;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.DeviceSpecSetter;
import com.welmevio.spec.device.ReadTrigger;
import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.SensorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ADRD_C4_20 extends ADRD_DeviceSupport {

	@Override
	public void onInit() {
		super.onInit();
		this.getConfigurationHelper();

		// Both sensors use the same type and calculation, so their sensorAll keys differ only by
		// the id suffix.
		sensors.put("1", new SensorImpl("1",
				Sensor.SENSOR_TYPE.SENSOR_IC_TEMPERATURE,
				new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER)));

		sensors.put("2", new SensorImpl("2",
				Sensor.SENSOR_TYPE.SENSOR_IC_TEMPERATURE,
				new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.OTHER)));
	}

	@Override
	protected ReadTrigger getGPITrigger(String id, int[] positions) {
		// Position-based GPI triggers are unsupported and throw; the conf variant below returns
		// null.
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	protected ReadTrigger getGPITrigger(String id, ReadTriggerConf conf) {
		return null;
	}

	@Override
	public void loadComplete() {

		super.loadComplete();

	}

	@Override
	public DeviceSpec getSpec() {
		// Throws only for a writable spec lacking firmware; a spec that cannot be written to is
		// returned even without firmware.
		if ((this.spec.getFirmware() == null)
				&& (this.spec instanceof DeviceSpecSetter)) {
			throw new RuntimeException("NULL FW");
		}
		return this.spec;
	}

	public void buzz(int on, int interval, int times) throws DeviceException {
		this.buzzSynch(on, interval, times);
	}

	public void buzzAsynch(int on, int interval, int times)
			throws DeviceException {
		// Every buzzer and speaker entry point throws code 18 carrying the spec's text, and
		// getSpec can itself throw first if it rejects the spec.
		throw new DeviceException(18, "" + this.getSpec());
	}

	public boolean buzzSynch(int on, int interval, int times)
			throws DeviceException {
		throw new DeviceException(18, "" + this.getSpec());
	}

	public void speak(int freq, int volume, int on, int interval, int times)
			throws DeviceException {
		throw new DeviceException(18, "" + this.getSpec());
	}

	public void speaker(int freq, int volume, int on, int interval, int times)
			throws DeviceException {
		throw new DeviceException(18, "" + this.getSpec());
	}

	public void speakerAsynch(int freq, int volume, int on, int interval,
			int times) throws DeviceException {
		throw new DeviceException(18, "" + this.getSpec());
	}

	public boolean speakerSynch(int freq, int volume, int on, int interval,
			int times) throws DeviceException {
		throw new DeviceException(18, "" + this.getSpec());
	}

	/**
	 * Unlike the MCU-based variant, the feature is executed to obtain the raw Float, which
	 * SensorUtil then converts; for example, id "2" needs a registered sensor "2" and MCU feature
	 * 2.
	 */
	public float sensor(String sensorID) throws DeviceException {
		this.makeSureIsConnected();
		Sensor s = sensors.get(sensorID);
		if (s == null) {
			log.warn("Cannot find sensor with id: " + sensorID);
			throw new DeviceException(0);
		}
		ADRD_C4_20SensorFeature feature = null;
		try {
			feature = (ADRD_C4_20SensorFeature) this.getMCU().getFeature(
					SensorFeature.class, Integer.parseInt(sensorID));
		} catch (NumberFormatException e) {
			throw new DeviceException(0, e);
		}
		if (feature == null) {
			throw new DeviceException(0);
		}
		try {
			// The reader is set on the feature on every call, so the feature works against
			// whatever getReader returns at that moment.
			feature.setReader((ADRD_C_Module) this.getReader());
			return SensorUtil.convert(feature.getSensor(),
					(Float) feature.execute(null), this.getSpec());
		} catch (Exception e) {
			throw new DeviceException(17, e);
		}
	}

	/**
	 * Keys are type_id, so the two temperature sensors give entries ending _1 and _2; any sensor
	 * failure discards all results as code 17.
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

	/**
	 * Returns ordered entries: four placeholder sensor keys holding "Not available", then the real
	 * sensor values, then GPI1 onward and GPO1 onward as read from the reader.
	 */
	public Map<String, Object> gpioAll() throws DeviceException {
		this.makeSureIsConnected();
		try {
			return (Map<String, Object>) new EnsureRFOff(this, rfidSemaphore) {

				@Override
				public Object run() throws IOException, DeviceException {
					ADRD_C_Module reader = (ADRD_C_Module) ADRD_C4_20.this.getReader();
					try {
						Map<String, Object> tmp = new LinkedHashMap<String, Object>();
						// Mocks
						tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_LIGHT
								.toString(), "Not available");

						tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_HUMIDITY
								.toString(), "Not available");

						tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_POE_TEMPERATURE
								.toString(), "Not available");
						tmp.put(ADRD_M4_100_Ethernet.SENSOR_ID.SENSOR_AUX_TEMPERATURE
								.toString(), "Not available");

						tmp.putAll(ADRD_C4_20.this.sensorAll());

						String name = "GPI";
						int index = 1;
						// Passes false so the input read runs directly instead of opening a second
						// EnsureRFOff block inside this one.
						for (boolean b : ADRD_C4_20.this
								.getGPIAllInternal(false)) {

							tmp.put(name + (index++), b);
						}
						name = "GPO";
						index = 1;
						// Outputs here come from the reader, not from a cache as in the MCU-based
						// devices.
						for (boolean b : reader.getGPO()) {

							tmp.put(name + (index++), b);
						}
						return tmp;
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

	@Override
	public void setGPO(int line, boolean high) throws DeviceException {
		this.GPO(line, high);
	}

	public void GPO(int line, boolean high) throws DeviceException {
		this.setGPOSynch(line, high);
	}

	/**
	 * Writes the output through the reader inside an EnsureRFOff block on rfidSemaphore; the
	 * block's null result is discarded.
	 */
	public void setGPOSynch(final int line, final boolean high)
			throws DeviceException {
		this.makeSureIsConnected();
		try {
			new EnsureRFOff(this, rfidSemaphore) {

				@Override
				public Object run() throws IOException, DeviceException {
					RFIDReader reader = ADRD_C4_20.this.getReader();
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
	 * Connects on demand instead of calling makeSureIsConnected, and reads outputs without an
	 * EnsureRFOff block; a failed connect becomes code 17.
	 */
	public boolean[] getGPO() throws DeviceException {
		if (!this.isConnected()) {
			try {
				this.connect();
			} catch (IOException e) {
				throw new DeviceException(17, e);
			}
		}
		try {
			return this.getReader().getGPO();
		} catch (RFIDReaderException e) {

			throw new DeviceException(17, e);
		}
	}

	public boolean GPI(int line) throws DeviceException {
		return this.getGPI(line);
	}

	public boolean getGPI(final int line) throws DeviceException {

		this.makeSureIsConnected();
		try {
			Object ret = new EnsureRFOff(this, rfidSemaphore) {

				@Override
				public Object run() throws IOException, DeviceException {
					ADRD_C_Module reader = (ADRD_C_Module) ADRD_C4_20.this.getReader();
					try {
						return reader.getGPI(line);
					} catch (RFIDReaderException e) {
						throw new DeviceException(17, e);
					}
				}
			}.start();
			// A null block result is reported as a low input.
			return ret == null ? false : (Boolean) ret;

		} catch (DeviceException e) {
			throw e;
		} catch (Exception e) {

			throw new DeviceException(17, e);
		}
	}

	public boolean[] getGPIAll() throws DeviceException {
		return this.getGPIAllInternal(true);

	}

	/**
	 * With ensureRFOff true the read is wrapped in an EnsureRFOff block; false is for callers such
	 * as gpioAll that already run inside one.
	 */
	private boolean[] getGPIAllInternal(final boolean ensureRFOff)
			throws DeviceException {
		this.makeSureIsConnected();

		try {
			if (ensureRFOff) {
				return (boolean[]) new EnsureRFOff(this, rfidSemaphore) {

					@Override
					public Object run() throws IOException, DeviceException {
						ADRD_C_Module reader = (ADRD_C_Module) ADRD_C4_20.this.getReader();
						try {
							return reader.getGPIAll();
						} catch (RFIDReaderException e) {
							throw new DeviceException(17, e);
						}
					}
				}.start();
			}

			ADRD_C_Module reader = (ADRD_C_Module) getReader();
			return reader.getGPIAll();

		} catch (DeviceException e) {
			throw e;
		} catch (Exception e) {

			throw new DeviceException(17, e);
		}
	}

}

/*
 * Adapts an ADRD_C_Module reader as an MCU whose two ports are shared between GPO and GPI lines.
 * If the device's reader is a Simulator, inSimulation is set and operations only log. Otherwise
 * setReader copies the reader's line counts into MCU parameters, and updateGPIOs builds one
 * feature per line. A change to the GPO or GPI count is pushed to the reader, the other count is
 * set to the remaining ports, and the features are rebuilt. executeOp runs GPO pulses and GPI
 * reads inside EnsureRFOff using the device's RFID semaphore.
 */
package com.welmevio.mcu.impl.adrdc20;

import com.welmevio.device.impl.DeviceSupport;
import com.welmevio.device.impl.EnsureRFOff;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.reader.impl.welmevio.ADRD_C_Module;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPIOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.spec.reader.Simulator;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.ihg.util.ObjectHelper;

public class ADRD_C4_20_MCU extends MCUSupport {

	/**
	 * Total ports split between GPO and GPI, so the two counts are kept summing to this value.
	 */
	protected static final int PORT_NUMBER = 2;

	private ADRD_C_Module reader;

	/**
	 * Set only in setDevice when the device's reader is a Simulator; it then routes parameters to
	 * the superclass and turns operations into log entries.
	 */
	private boolean inSimulation;

	@Override
	public void onInit() {

		// set default param values
		try {
			// For the ADRD-C both gpo and gpi work on the same ports
			// so we need to enable the bidirectional control, so the
			// mcu instructs the reader by enabling/disabling the ports
			setParameter(MCUParam.MCU_GPIO_BIDIRECTIONAL, true, true);

			// These values cannot be changed
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, false, true);
			setParameter(MCUParam.MCU_NET_NTP_SUPPORT, false, true);
			setParameter(MCUParam.MCU_DATETIME_SUPPORT, false, true);
			setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_SUPPORTED, false,
					true);
			setParameter(MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED, false, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}

		// The fixed values are set before super.onInit runs.
		super.onInit();

		getConfigurationHelper();

	}


	/**
	 * GPIO counts are taken from the reader module.
	 */
	@Override
	public Object getParameter(Param param) throws ParamException {
		// In simulation, no reader is consulted. Otherwise the four GPIO parameters always come
		// live from the reader, not from stored MCU values.
		if (inSimulation)
			return super.getParameter(param);
		else if (MCUParam.MCU_GPO_NUMBER.equals(param))
			return reader.getParameter(ReaderParam.DATA_GPO_NUMBER);
		else if (MCUParam.MCU_GPI_NUMBER.equals(param))
			return reader.getParameter(ReaderParam.DATA_GPI_NUMBER);
		else if (MCUParam.MCU_GPIO_BIDIRECTIONAL.equals(param))
			return reader.getParameter(ReaderParam.DATA_GPIO_BIDIRECTIONAL);
		else if (MCUParam.MCU_GPIO_NUMBER.equals(param))
			return reader.getParameter(ReaderParam.DATA_GPIO_NUMBER);
		else
			return super.getParameter(param);
	}


	@Override
	protected void validateParam(MCUParam param, Object value)
			throws ParamException {
		try {
			// Turning sensor or GPI notifications on is rejected, while turning them off passes;
			// any notification period is rejected. The catch wraps these ParamExceptions in
			// another ParamException.
			if (MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE.equals(param)
					&& ObjectHelper.figureOutBoolean(value, true))
				throw new ParamException("PARAM_NOT_SUPPORTED");
			if (MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD.equals(param))
				throw new ParamException(
						"PARAM_VALUE_NOT_SUPPORTED");
			if (MCUParam.MCU_GPI_NOTIFICATION_ENABLE.equals(param)
					&& ObjectHelper.figureOutBoolean(value, true))
				throw new ParamException(
						"PARAM_VALUE_NOT_SUPPORTED");
		} catch (Exception e) {
			throw new ParamException(e);
		}
	}

	@Override
	protected void notifyParamChange(MCUParam param, Object value)
			throws ParamException {

		if (MCUParam.MCU_GPO_NUMBER.equals(param)) {
			try {
				if (!inSimulation)
					reader.setParameter(ReaderParam.DATA_GPO_NUMBER, value);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}

			// Adjusts gpi accordingly (gpo and gpi share the ports)
			Integer gpiNumber = (Integer) getParameter(MCUParam.MCU_GPI_NUMBER);
			// A missing GPI count is treated as 0 for the comparison below.
			gpiNumber = (gpiNumber == null) ? 0 : gpiNumber;
			// Example: the GPO count set to 1 gives 2 - 1 = 1 GPI. Setting GPI re-enters this
			// method with the GPI branch, which computes 2 - 1 = 1 GPO. That equals the current
			// value, so the recursion stops there.
			Integer number = PORT_NUMBER - (Integer) getParameter(param);
			if (number != null && !number.equals(gpiNumber)) {
				try {
					setParameter(MCUParam.MCU_GPI_NUMBER, number);
				} catch (ParamException e) {
					throw new RuntimeException(e);
				}
			}

			updateGPIOs((Integer) getParameter(MCUParam.MCU_GPO_NUMBER),
					(Integer) getParameter(MCUParam.MCU_GPI_NUMBER));
		} else if (MCUParam.MCU_GPI_NUMBER.equals(param)) {
			try {
				if (!inSimulation)
					reader.setParameter(ReaderParam.DATA_GPI_NUMBER, value);
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}

			// Adjusts gpo accordingly (gpo and gpi share the ports)
			Integer gpoNumber = (Integer) getParameter(MCUParam.MCU_GPO_NUMBER);
			gpoNumber = (gpoNumber == null) ? 0 : gpoNumber;
			Integer number = PORT_NUMBER - (Integer) getParameter(param);
			if (number != null && !number.equals(gpoNumber)) {
				try {
					setParameter(MCUParam.MCU_GPO_NUMBER, number);
				} catch (ParamException e) {
					throw new RuntimeException(e);
				}
			}
			
			updateGPIOs((Integer) getParameter(MCUParam.MCU_GPO_NUMBER),
					(Integer) getParameter(MCUParam.MCU_GPI_NUMBER));
		}
	}

	/**
	 * Rebuilds all GPO and GPI features from scratch and numbers each group from 1. With gpos = 2
	 * and gpis = 0, GPO features 1 and 2 are created and the GPI range becomes 0..0, meaning no
	 * lines.
	 */
	private void updateGPIOs(int gpos, int gpis) {
		this.gpos.clear();
		this.gpis.clear();
		clearFeatures(GPOFeature.class);
		clearFeatures(GPIFeature.class);
		//create and initialize GPO features
		for (int i = 0; i < gpos; i++) {
			MCUFeature f = getGPIOFeature(i + 1, gpoFeatureImplClass);
			addFeature(f, i + 1);
		}
		//create and initialize GPI features
		for (int i = 0; i < gpis; i++) {
			MCUFeature f = getGPIOFeature(i + 1, gpiFeatureImplClass);
			addFeature(f, i + 1);
		}
		
		
		if (gpos > 0) {
			minGPONo = 1;
			maxGPONo = gpos;
		} else {
			minGPONo = 0;
			maxGPONo = 0;
		}
		
		if (gpis > 0) {
			minGPINo = 1;
			maxGPINo = gpis;
		} else {
			minGPINo = 0;
			maxGPINo = 0;
		}
	}
	
	/**
	 * Removing through the iterator avoids a ConcurrentModificationException. isAssignableFrom
	 * also drops subclasses of the given feature type.
	 */
	private void clearFeatures(Class fClass) {
		Iterator<String> it = featuresMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Class classname = featuresMap.get(key).getClass();
			if (fClass.isAssignableFrom(classname)) {
				it.remove();
			}
		}
	}

	@Override
	public void setDevice(Device d) {
		super.setDevice(d);
		// A simulated device gets no reader and no rebuilt features; a real one must carry an
		// ADRD_C_Module, or the cast fails.
		if (device.getReader() instanceof Simulator)
			inSimulation = true;
		else {
			setReader((ADRD_C_Module) device.getReader());
			try {
				updateGPIOs(
						(Integer) reader
								.getParameter(ReaderParam.DATA_GPO_NUMBER),
						(Integer) reader
								.getParameter(ReaderParam.DATA_GPI_NUMBER));
			} catch (ParamException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public NetworkDevice getNetworkDevice() {
		return null;
	}

	/**
	 * Mirrors the reader's counts into MCU parameters, with the GPIO total as their sum, for
	 * example 1 GPI and 1 GPO give 2.
	 */
	public void setReader(ADRD_C_Module reader) {
		this.reader = reader;
		try {
			int gpiNumber = (Integer) reader
					.getParameter(ReaderParam.DATA_GPI_NUMBER);
			int gpoNumber = (Integer) reader
					.getParameter(ReaderParam.DATA_GPO_NUMBER);
			setParameter(MCUParam.MCU_GPI_NUMBER, Integer.valueOf(gpiNumber),
					true, false);
			setParameter(MCUParam.MCU_GPO_NUMBER, Integer.valueOf(gpoNumber),
					true, false);
			setParameter(MCUParam.MCU_GPIO_NUMBER,
					Integer.valueOf(gpiNumber + gpoNumber), true, false);
		} catch (ParamException e) {
			// Should not occur reading parameters value
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object executeOp(Op op, Map<? extends Param, Object> params)
			throws MCUException {
		// In simulation every operation, GPO or GPI, is only logged and returns null.
		if (inSimulation) {
			log.info("Simulation. Executing: " + op);
			return null;
		} else if (op instanceof GPOOp) {
			final GPOOp gop = (GPOOp) op;
			if (device instanceof DeviceSupport)
				try {
					// The pulse runs inside EnsureRFOff with the device's RFID semaphore, and
					// start() blocks for the whole pulse.
					new EnsureRFOff(device,
							((DeviceSupport) device).getRFIDSemaphore()) {
						@Override
						public Object run() throws Exception {
							try {
								long ts = System.currentTimeMillis();
								ADRD_C4_20_MCU.this.reader.setGPO(gop.getLine(), true);
								Thread.sleep(gop.getTon());
								boolean on = true;
								// Elapsed time is checked only between phases, so a phase can run
								// past getTotal. Example: ton = 100, toff = 50, total = 300 gives
								// on 0-100, off 100-150, on 150-250, off 250-300, then the loop
								// ends.
								while ((System.currentTimeMillis() - ts) < gop
										.getTotal()) {
									if (on) {
										ADRD_C4_20_MCU.this.reader.setGPO(gop.getLine(), false);
										Thread.sleep(gop.getToff());
										on = false;
									} else {
										ADRD_C4_20_MCU.this.reader.setGPO(gop.getLine(), true);
										Thread.sleep(gop.getTon());
										on = true;
									}
								}
							} finally {
								// Leaves the line off even if sleeping or setGPO throws.
								ADRD_C4_20_MCU.this.reader.setGPO(gop.getLine(), false);
							}
							return null;
						}
					}.start();
				} catch (Exception e) {
					log.error("gpo() Error: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
					throw new MCUException(5, e);
				}
			else
				log.error("gpo() Device does not allow using the RFID semaphore.");
		} else if (op instanceof GPIOp) {
			final GPIOp gpi = (GPIOp) op;
			if (device instanceof DeviceSupport)
				try {
					// The GPI read runs under the same RFID-off guard as GPO pulses, and its
					// result is returned as a Boolean.
					return (Boolean) new EnsureRFOff(device,
							((DeviceSupport) device).getRFIDSemaphore()) {
						@Override
						public Object run() throws Exception {
							return ADRD_C4_20_MCU.this.reader.getGPI(gpi.getLine());
						}
					}.start();
				} catch (Exception e) {
					log.error("gpi() Error: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
					throw new MCUException(5, e);
				}
			else
				log.error("gpi() Device does not allow using the RFID semaphore.");
		} else {
			// Other operation types return null without an error.
			log.warn("Unsupported operation: " + op);
		}

		return null;
	}

	/**
	 * Left empty, so features added by updateGPIOs get no extra set-up here.
	 */
	@Override
	protected void initFeature(MCUFeature feature) {

	}

	@Override
	public void shutdown() {
		super.shutdown();
	}

	public String getDescription() {
		return "ADRD-C-20";
	}

	/**
	 * Does nothing for this reader.
	 */
	public void reboot() throws IOException {
	}
}

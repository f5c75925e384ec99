/*
 * Connects the microcontroller board to the MCU framework and passes its work to an ADRD100Support
 * reader. onInit sets a fixed group of capability flags to false, and setReader copies the
 * reader's GPI and GPO counts into MCU parameters. executeOp sends each Op type to the feature
 * registered for the requested line, in a map that carries the op under "PARAM_OP" and the reader
 * under "PARAM_READER". initFeature gives features whatever reader setReader has stored at that
 * moment. For GPO ops, the firmware version decides whether the feature handles the op or this
 * class toggles the line itself in a timed loop.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.product.ADRD_M4_100;
import com.welmevio.reader.impl.welmevio.ADRD100Support;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.BuzzerFeature;
import com.welmevio.spec.mcu.FeatureNotSupported;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.GPOKeepAliveFeature;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.spec.mcu.SpeakerFeature;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPOKeepAliveOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.LogUtil;
import com.welmevio.util.SensorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * The <code>MSP430</code> class is responsible of controlling the MSP430 board
 * integrated within the device. 
 * <p>
 * Currently this class is part of the ADRD-100 reader.
 */
public class MSP430 extends MCUSupport {

	static {
		// Runs once when the class loads; the instances returned by the global factory are not
		// kept here.
		ClassFactoryManager.getGlobal().getInstance("MSP430_SPEAKER");
		ClassFactoryManager.getGlobal().getInstance("MSP430_BUZZER");
	}

	protected static ClassLog log = ClassLogFactory
			.getLog("[MCU_MSP430]");
	
	private ADRD100Support reader;
	
	public void onInit() {
		try {
			// These flags are set before super.onInit() runs, so base initialization already sees
			// them; a rejected value is rethrown unchecked and aborts initialization.
			setParameter(MCUParam.MCU_GPIO_BIDIRECTIONAL, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_NET_NTP_SUPPORT, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_DATETIME_SUPPORT, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_SENSOR_NOTIFICATION_SUPPORTED, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_GPI_NOTIFICATION_SUPPORTED, Boolean.valueOf(false), true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		super.onInit();
		
		super.getConfigurationHelper();
	}

	/**
	 * Left empty, so parameter changes go nowhere beyond the base class.
	 */
	protected void notifyParamChange(MCUParam param, Object value) {
	}

	public void setReader(ADRD100Support reader) {
		this.reader = reader;
		
		try {
			// The casts unbox the reader's values, so a null count throws NullPointerException,
			// not ParamException.
			int gpi = (Integer) reader.getParameter(ReaderParam.DATA_GPI_NUMBER);
			int gpo = (Integer) reader.getParameter(ReaderParam.DATA_GPO_NUMBER);
			setParameter(MCUParam.MCU_GPI_NUMBER, gpi, true);
			setParameter(MCUParam.MCU_GPO_NUMBER, gpo, true);
			// The GPIO total is the sum of the two counts: 4 inputs and 4 outputs give 8.
			setParameter(MCUParam.MCU_GPIO_NUMBER, gpi + gpo, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Always returns null. MCUExceptions from features pass through unchanged, and any other
	 * failure becomes MCUException code 5.
	 */
	public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException {

		if (op instanceof BuzzerOp) {
			BuzzerOp bop = (BuzzerOp) op;
			
			int gpoBuzzer = 0;
			
			if (params == null || params.size() == 0) {
				LogUtil.logWithFrequency(device.getID() + ".No buzzer number specfied", 2 * 60, log, "Device[" +device.getID() + "] No buzzer number specfied. Using first one", 2);
				gpoBuzzer = 1;
			} else {
				Object line = params.get(MCUParam.MCU_BUZZER_OP_LINE);
				gpoBuzzer = line != null ? (Integer) line : 1;
			}
			
			// If no buzzer feature exists for that line, getFeature yields null and the op is
			// skipped without error.
			MSP430BuzzerFeature buzzer = (MSP430BuzzerFeature) getFeature(BuzzerFeature.class, gpoBuzzer);
		
			if (buzzer != null) {
				try {
					// "PARAM_READER" is read back by getReaderParam and takes precedence over the
					// reader stored in the feature.
					Map m = new HashMap();
					m.put("PARAM_OP", bop);
					m.put("PARAM_READER", reader);
					buzzer.execute(m);
				} catch (MCUException e) {
					throw e;
				} catch (Exception e) {
					log.error("buzz() Error: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
					throw new MCUException(5, e);
				}
			}
		} else if (op instanceof SpeakerOp) {
			SpeakerOp sop = (SpeakerOp) op;
			
			int gpoSpeaker = 0;
			
			if (params == null || params.size() == 0) {
				LogUtil.logWithFrequency(device.getID() + ".No speaker number specfied", 2 * 60, log, "Device[" +device.getID() + "] No speaker number specfied. Using first one", 2);
				gpoSpeaker = 1;
			} else {
				Object line = params.get(MCUParam.MCU_SPEAKER_OP_LINE);
				gpoSpeaker = line != null ? (Integer) line : 1;
			}
			
			MSP430SpeakerFeature speaker = (MSP430SpeakerFeature) getFeature(SpeakerFeature.class, gpoSpeaker);
		
			if (speaker != null) {
				try {
					Map m = new HashMap();
					m.put("PARAM_OP", sop);
					m.put("PARAM_READER", reader);
					speaker.execute(m);
				} catch (MCUException e) {
					throw e;
				} catch (Exception e) {
					log.error("buzz() Error: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
					throw new MCUException(5, e);
				}
			}
		} else if (op instanceof GPOOp) {
			GPOOp gop = (GPOOp) op;
			
			// A device with no spec passes a null firmware string to the version check.
			if (DeviceUtil.isFirmwareVersionGreaterEquals(device.getSpec() != null ? device.getSpec().getFirmware() : null, ADRD_M4_100.GPO_OPERATION_SUPPORT)) {
				// The feature is looked up by the op's own line, not by params.
				MSP430GPOFeature gpo = (MSP430GPOFeature) getFeature(GPOFeature.class, gop.getLine());
			
				if (gpo != null) {
					try {
						Map m = new HashMap();
						m.put("PARAM_OP", gop);
						m.put("PARAM_READER", reader);
						gpo.execute(m);
					} catch (MCUException e) {
						throw e;
					} catch (Exception e) {
						log.error("gpo() Error: " + e.getMessage());
						if (log.isDebugEnabled())
							log.debug("", e);
						throw new MCUException(5, e);
					}
				}
			} else {
				try {
					try {
						// Example: ton 100, toff 100, total 450 gives on at 0, off at 100, on at
						// 200, off at 300, on at 400; the loop exits at 500, so the last phase can
						// overrun total. The calling thread blocks for the whole pattern.
						long ts = System.currentTimeMillis();
						reader.setGPOAsynch(gop.getLine(), true);
						Thread.sleep(gop.getTon());
						boolean on = true;
						while (System.currentTimeMillis() - ts < gop.getTotal()) {
							if (on) {
								reader.setGPOAsynch(gop.getLine(), false);
								Thread.sleep(gop.getToff());
								on = false;
							} else {
								reader.setGPOAsynch(gop.getLine(), true);
								Thread.sleep(gop.getTon());
								on = true;
							}
						}
					} finally {
						// Runs even on interruption or a reader failure, so the line is never left
						// high; the outer catch then wraps the error, including
						// InterruptedException, as code 5.
						reader.setGPOAsynch(gop.getLine(), false);
					}
				} catch (Exception e) {
					log.error("gpo() Error: " + e.getMessage());
					if (log.isDebugEnabled())
						log.debug("", e);
					throw new MCUException(5, e);
				}
			}
		} else if (op instanceof GPOKeepAliveOp) {
			GPOKeepAliveOp gop = (GPOKeepAliveOp) op;
			
			if (DeviceUtil.isFirmwareVersionGreaterEquals(device.getSpec() != null ? device.getSpec().getFirmware() : null, ADRD_M4_100.GPO_OPERATION_SUPPORT)) {
				MSP430GPOKeepAliveFeature gpo = (MSP430GPOKeepAliveFeature) getFeature(GPOKeepAliveFeature.class, gop.getLine());
			
				if (gpo != null) {
					try {
						Map m = new HashMap();
						m.put("PARAM_OP", gop);
						m.put("PARAM_READER", reader);
						gpo.execute(m);
					} catch (MCUException e) {
						throw e;
					} catch (Exception e) {
						log.error("gpo() Error: " + e.getMessage());
						if (log.isDebugEnabled())
							log.debug("", e);
						throw new MCUException(5, e);
					}
				}
			} else {
				// Older firmware has no fallback for keep-alive, so the op is only logged.
				log.warn("Unsupported operation: " + op + " in firmware version: " + device.getSpec());
			}
		} else {
			// Unknown op types are logged and return null rather than throwing.
			log.warn("Unsupported operation: " + op);
		}
		return null;
	}

	public void shutdown() {
		super.shutdown();
	}

	@Override
	public NetworkDevice getNetworkDevice() {
		// No network device is reported for this board.
		return null;
	}

	@Override
	protected void initFeature(MCUFeature feature) throws FeatureNotSupported {
		// Sensor features are rejected unless the device lists a sensor of the same type; the
		// check is skipped while device is null.
		if (feature instanceof SensorFeature && device != null) {
			SensorFeature sf = (SensorFeature) feature;
			if (SensorUtil.sensorByType(sf.getSensor().getType(), device.getSupportedSensors()) == null)
				throw new FeatureNotSupported("Sensor does not exist in device: " + device);
		}
		
		// Passes the current reader, which is null if setReader has not run yet.
		if (feature instanceof MSP430FeatureSupport) {
			((MSP430FeatureSupport)feature).setReader(reader);
		}
	}

	@Override
	protected void validateParam(MCUParam param, Object value) throws ParamException {
		try {
			// Only enabling GPI notifications is refused, which matches
			// MCU_GPI_NOTIFICATION_SUPPORTED being false; every other parameter passes.
			if (MCUParam.MCU_GPI_NOTIFICATION_ENABLE.equals(param)) {
				if (ObjectHelper.figureOutBoolean(value, true)) {
					throw new ParamException("PARAM_VALUE_NOT_SUPPORTED");
				}
			}
		} catch (Exception e) {
			// The ParamException thrown above is also caught here, so callers receive it as the
			// cause of a new ParamException.
			throw new ParamException(e);
		}
	}
	
	public String getDescription() {
		return "MSP430";
	}
	
	public void reboot() throws IOException {
		// Reboots only when rebootAllowed is set and the OS is Linux; otherwise it just logs.
		if (rebootAllowed && OSUtil.IS_LINUX) {
			OSManager.getGlobal().getOSManagement().reboot();
		} else {
			log.info("Reboot is not allowed.");
		}
	}
}

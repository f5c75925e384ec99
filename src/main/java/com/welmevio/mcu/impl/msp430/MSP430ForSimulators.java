/*
 * Stands in for the board when the reader is simulated and keeps the same MCU contract without
 * hardware. executeOp only logs the op type it recognises and returns null. setReader copies GPI
 * and GPO counts from a ReaderSimulator. validateParam refuses notification settings the simulator
 * cannot honour, and initFeature does nothing, so features get no reader from this class.
 */
package com.welmevio.mcu.impl.msp430;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.mcu.impl.MCUSupport;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.reader.impl.simulator.ReaderSimulator;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.spec.op.GPOKeepAliveOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.spec.op.SpeakerOp;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.FakeNetworkDevice;

import java.io.IOException;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ObjectHelper;

public class MSP430ForSimulators extends MCUSupport {

	static {
		ClassFactoryManager.getGlobal().getInstance("MSP430_SPEAKER");
		ClassFactoryManager.getGlobal().getInstance("MSP430_BUZZER");
	}

	private ReaderSimulator reader;
	
	public void onInit() {
		try {
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_NET_DHCP_SUPPORT, Boolean.valueOf(false), true);
			setParameter(MCUParam.MCU_DATETIME_SUPPORT, Boolean.valueOf(false), true);
			// A default of 8 outputs, which setReader replaces with the simulator's count.
			setParameter(MCUParam.MCU_GPO_NUMBER, 8, true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
		super.onInit();
		
		super.getConfigurationHelper();
	}

	protected void notifyParamChange(MCUParam param, Object value) {
	}

	/**
	 * Unlike MSP430.setReader, the values are passed through uncast and no combined GPIO count is
	 * set.
	 */
	public void setReader(ReaderSimulator reader) {
		this.reader = reader;
		try {
			setParameter(MCUParam.MCU_GPI_NUMBER, reader.getParameter(ReaderParam.DATA_GPI_NUMBER), true);
			setParameter(MCUParam.MCU_GPO_NUMBER, reader.getParameter(ReaderParam.DATA_GPO_NUMBER), true);
		} catch (ParamException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException {

		// No op reaches any device; each branch only logs, and the method always returns null.
		if (op instanceof BuzzerOp) {
			BuzzerOp bop = (BuzzerOp) op;
			log.info("Executing Buzzer action: " + bop);
		} else if (op instanceof SpeakerOp) {
			SpeakerOp sop = (SpeakerOp) op;
			log.info("Executing Speaker action: " + sop);
		} else if (op instanceof GPOOp) {
			GPOOp gop = (GPOOp) op;
			log.info("Executing GPO action: " + gop);
		} else if (op instanceof GPOKeepAliveOp) {
			GPOKeepAliveOp gop = (GPOKeepAliveOp) op;
			log.info("Executing GPO Keep alive action: " + gop);
		} else {
			log.warn("Unsupported operation: " + op);
		}
		return null;
	}

	public void shutdown() {
		super.shutdown();
	}

	@Override
	public NetworkDevice getNetworkDevice() {
		// Reports a fixed fake network device so callers get a non-null result.
		return new FakeNetworkDevice("192.168.44.44");
	}

	@Override
	protected void validateParam(MCUParam param, Object value) throws ParamException {
		try {
			// Enabling sensor notifications is refused, any sensor notification period is refused
			// whatever its value, and enabling GPI notifications is refused; all of these arrive
			// wrapped in a new ParamException.
			if (MCUParam.MCU_SENSOR_NOTIFICATION_ENABLE.equals(param)) {
				if (ObjectHelper.figureOutBoolean(value, true)) {
					throw new ParamException("PARAM_NOT_SUPPORTED");
				}
			} else if (MCUParam.MCU_SENSOR_NOTIFICATION_PERIOD.equals(param)) {
				throw new ParamException("PARAM_VALUE_NOT_SUPPORTED");	
			} else if (MCUParam.MCU_GPI_NOTIFICATION_ENABLE.equals(param)) {
				if (ObjectHelper.figureOutBoolean(value, true)) {
					throw new ParamException("PARAM_VALUE_NOT_SUPPORTED");
				}
			}
		} catch (Exception e) {
			throw new ParamException(e);
		}
	}

	@Override
	protected void initFeature(MCUFeature feature) {
	}
	
	public String getDescription() {
		return "Simulated MSP430";
	}

	public void reboot() throws IOException {
		// Even in simulation this performs a real OS reboot when rebootAllowed is set and the OS
		// is Linux.
		if (rebootAllowed && OSUtil.IS_LINUX) {
			OSManager.getGlobal().getOSManagement().reboot();
		} else {
			log.info("Reboot is not allowed.");
		}
	}
}

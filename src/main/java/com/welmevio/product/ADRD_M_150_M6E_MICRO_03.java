package com.welmevio.product;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

public class ADRD_M_150_M6E_MICRO_03 extends ADRD_M_150_03 {
	
	/**
	 * Adds nothing beyond the parent's init, so the eight sensors from ADRD_M_150_03 apply
	 * unchanged.
	 */
	public void onInit() {
		super.onInit();
		
		getConfigurationHelper();
		
	}

	/**
	 * On this board GPO 14 high powers the reader, the reverse of ADRD_M_150_M6E_03.
	 */
	public void connect(boolean forceShutdown) throws IOException, DeviceException {
		
		//----------------------------------------------------------------------
		// TURN ON RFID READER VOLTAGE PIN
		try {
			// This runs before super.connect(); if it fails, MCUException 7 is thrown and the
			// parent connect is skipped.
			this.getMCU().getGPIOManagement().setGPO(14, true);
		}
		catch(Exception e) {
			if (log.isDebugEnabled()) {
				log.error("", e);
			}
			throw new MCUException(7, e.getMessage());
		}
		//----------------------------------------------------------------------
        
        super.connect(forceShutdown);
	}
	
	public synchronized void shutdown(boolean force) throws IOException, DeviceException {
		Throwable primary = null;
		try {
			// The pin is driven low in finally, so a forced shutdown cuts power even when the
			// parent throws. A pin failure here is added to the parent's exception as suppressed.
			super.shutdown(force);
		}
		catch (Throwable t) {
			primary = t;
			throw t;
		}
		finally {
			if (force) {
				//------------------------------------------------------------------
				// TURN OFF RFID READER VOLTAGE PIN
				try {
					this.getMCU().getGPIOManagement().setGPO(14, false);
				}
				catch(Exception e) {
					if (log.isDebugEnabled()) {
						log.error("", e);
					}
				MCUException mcuException = new MCUException(7, e.getMessage());
				if (primary != null) {
					primary.addSuppressed(mcuException);
				} else {
					throw mcuException;
				}
				}
				//------------------------------------------------------------------
			}
		}
	}

	public synchronized void start() throws com.welmevio.spec.device.DeviceException {
		//----------------------------------------------------------------------
		// TURN ON RFID READER VOLTAGE PIN
		try {
			// Power is driven on again because a forced shutdown may have cut it.
			this.getMCU().getGPIOManagement().setGPO(14, true);
		}
		catch(Exception e) {
			if (log.isDebugEnabled()) {
				log.error("", e);
			}
			throw new MCUException(7, e.getMessage());
		}
		//----------------------------------------------------------------------
		
		super.start();
	}

	
}

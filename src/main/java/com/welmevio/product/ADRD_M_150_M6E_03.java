package com.welmevio.product;

import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUException;

import java.io.IOException;

public class ADRD_M_150_M6E_03 extends ADRD_M_150_03 {
	
	/**
	 * GPO 14 is driven low to power the reader; the MICRO variant uses the opposite level.
	 */
	public void connect(boolean forceShutdown) throws IOException, DeviceException {
		
		//----------------------------------------------------------------------
		// TURN ON RFID READER VOLTAGE PIN
		try {
			// This runs before super.connect(), so if the pin cannot be set, MCUException 7 is
			// thrown and the parent connect is never reached.
			this.getMCU().getGPIOManagement().setGPO(14, false);
		}
		catch(Exception e) {
			if (log.isDebugEnabled()) {
				// The cause is logged only when debug is enabled.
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
			// The pin is switched off in finally, so a forced shutdown removes power even if the
			// parent shutdown throws. If the pin also fails, its MCUException is added to the
			// parent's exception as suppressed.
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
					this.getMCU().getGPIOManagement().setGPO(14, true);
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

	/**
	 * Power is driven on again because a forced shutdown may have cut it.
	 */
	public synchronized void start() throws com.welmevio.spec.device.DeviceException {
		//----------------------------------------------------------------------
		// TURN ON RFID READER VOLTAGE PIN
		try {
			this.getMCU().getGPIOManagement().setGPO(14, false);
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

/*
 * Wraps a tag write so that it runs with the reader switched to its write power, Gen2 session S0
 * and target A, then puts back only the settings it changed. Subclasses supply runWrite, and
 * callers invoke startWrite. startWrite pushes a fresh ReaderContextItem for the calling thread
 * before the write and pops it afterwards, so ReaderContextUtil attributes set during runWrite
 * last only for that call.
 */
package com.welmevio.reader.context;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.spec.reader.ReaderParam;

import java.math.BigDecimal;

import net.ihg.util.log.ClassLog;

public abstract class ReaderContextExecute  {

	private static final ClassLog log = ClassLog.getClassLog("ReaderContextExecute");
	
	private RFIDReader reader;
	private boolean applied;
	
	public ReaderContextExecute(RFIDReader reader) {
		this.reader = reader;
	}

	protected abstract Object runWrite(RFIDReader reader) throws RFIDReaderException;
	
	public Object startWrite() throws RFIDReaderException {
		BigDecimal write = reader.getWritePower();
		BigDecimal current = reader.getPower();
		boolean appliedSession = false;
		boolean appliedTarget = false;
		EpcGen2.SESSION s;
		EpcGen2.TARGET t;
		try {
			s = (EpcGen2.SESSION) reader.getParameter(ReaderParam.GEN2_SESSION);
			t = (EpcGen2.TARGET) reader.getParameter(ReaderParam.GEN2_TARGET);
		} catch (ParamException e1) {
			// This is thrown before the context push, so no pop is owed on this path.
			throw new RFIDReaderException(e1.getMessage(), e1);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("ReaderContextExecute.startWrite() write: " + write + " current: " + current);
		}
		
		// This is reset each call because applied is an instance field that setChangedPower may
		// have set during an earlier run.
		applied = false;
	    try {
	        ReaderContext.pushContextItem(new ReaderContextItem());
	        try {
	        	// Power changes only when both values are known and differ numerically. For
	        	// example, write 30 and current 25 sets 30 and later restores 25, while 30.0
	        	// against 30 compares equal and leaves power alone.
	        	if (write != null && current != null && write.compareTo(current) != 0) {
		        	reader.setPower(write);
		        	applied = true;
	        	}

    			if (!EpcGen2.SESSION.S0.equals(s)) {
    				reader.setParameter(ReaderParam.GEN2_SESSION, EpcGen2.SESSION.S0);
    				appliedSession = true;
    			}
    			
    			if (!EpcGen2.TARGET.A.equals(t)) {
    				reader.setParameter(ReaderParam.GEN2_TARGET, EpcGen2.TARGET.A);
    				appliedTarget = true;
    			}
	        } catch (Exception e) {
	        	System.out.println("ReaderContextExecute. Failed to set write power: " + e.getMessage());
	        }
	        
	        return runWrite(reader);
	    } catch (RuntimeException rex) {
	        rex.printStackTrace();
	        throw rex;
	    } finally {
	        // This runs whether runWrite returns or throws, and restores each setting to the value
	        // read before the write.
	        try {
	        	if (applied) {
	        		if (current != null)
	        			reader.setPower(current);
	        	}
	        	
    			if (appliedSession)
    				reader.setParameter(ReaderParam.GEN2_SESSION, s);
    			
    			if (appliedTarget)
    				reader.setParameter(ReaderParam.GEN2_TARGET, t);
	        } catch (Exception e) {
	        	System.out.println("ReaderContextExecute. Failed to revert power to read level: " + e.getMessage());
	        }

	        // The pop runs even when restoring fails, keeping this thread's pushes and pops
	        // matched.
	        ReaderContext.popContextItem();
	    }
	}
	
	/**
	 * Lets runWrite record that it changed power itself, so the finally block restores the power
	 * read at the start, provided that value was not null.
	 */
	protected void setChangedPower(boolean changed) {
		this.applied = changed;
	}
}

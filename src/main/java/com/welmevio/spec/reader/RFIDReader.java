package com.welmevio.spec.reader;

import java.math.BigDecimal;
import java.util.List;

import com.welmevio.spec.filter.TagFilter;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.op.Op;

/**
 * An RFID reader: reads tags (polled or asynchronously to its subscribers), drives its GPO lines
 * and runs tag operations.
 */
public interface RFIDReader extends ControllableRFIDDevice {

	/** Outcome of a write: written and read back, written, or failed. */
	public enum WriteOpReturn {
		VERIFIED_OK, OP_OK, OP_ERROR
	}

	public BigDecimal getWritePower();

	/** Starts reading asynchronously; the reads go to the subscribers. */
	public boolean startReading() throws Exception;

	public void stopReading();

	/** Reads once into the list; returns the number of tags read. */
	public int poll(List<TagDataX> tags) throws Exception;

	public boolean isInAutonomousMode();

	public boolean[] getGPO() throws RFIDReaderException;

	/** Sets all GPO lines at once from the bits of the value. */
	public void setGPO(int output) throws RFIDReaderException;

	public void setGPO(int line, boolean high) throws RFIDReaderException;

	public Object executeOp(Op op, TagFilter filter) throws RFIDReaderException;
}

/*
 * Writes each tag as one serial frame: optional STX bytes, the hex of either the TID (when useTID
 * is set) or the EPC, optional ETX bytes, then a flush. STX and ETX are skipped when null or
 * empty. With useTID, a tag with no TID or a zero-length TID produces no output at all. Debug mode
 * rebuilds the frame in a 1024-byte buffer for logging.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagTID;

import java.io.IOException;
import java.io.OutputStream;

public class DefaultSerialClient extends SerialClientAdvanNetLibX
{

	byte[] buffer= new byte[1024];

	protected void doExport(TagDataX data, OutputStream out) throws IOException 
	{
		TagTID tid = null;
		if (useTID) {
			tid = data.getTID();
			if (tid==null || tid.getLength()==0) return;			
		}
		if (STX_BYTES != null && STX_BYTES.length>0) {
			out.write(STX_BYTES);
		}
		if (useTID) {
			tid.exportAsHexByteArray(out);			
		}
		else {
			data.getEPC().exportAsHexByteArray(out);
		}
		if (ETX_BYTES != null && ETX_BYTES.length>0) {
			out.write(ETX_BYTES);
		}		
		out.flush();
		
		if (debug) {
			int index=0;
			if (STX_BYTES != null && STX_BYTES.length>0) {
				System.arraycopy(STX_BYTES, 0, buffer, index, STX_BYTES.length);
				index += STX_BYTES.length;
			}
			if (useTID) {
				data.getTID().toHexByteArray(buffer, index);
				// Two hex characters per TID byte, so an 8-byte TID adds 16.
				index += data.getTID().getLength()*2;				
			}
			else {
				data.getEPC().toHexByteArray(buffer, index);
				index += data.getEPC().getLength()*2;
			}
			if (ETX_BYTES != null && ETX_BYTES.length>0) {
				System.arraycopy(ETX_BYTES, 0, buffer, index, ETX_BYTES.length);
				index += ETX_BYTES.length;
			}

			log.info("Sent frame("+(useTID?"TID":"EPC")+"): "+new String(buffer, 0, index));
		}
	}
	
}

/*
 * Writes each tag as one serial frame: STX bytes, the EPC as ASCII hex, then ETX bytes, flushed
 * right away. When debug is on, the same frame is rebuilt in a 1024-byte buffer and logged as
 * text.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.model.TagDataX;

import java.io.IOException;
import java.io.OutputStream;

public class CodeGateSerialClient extends SerialClientAdvanNetLibX
{
	private final static byte[] START_OF_RFID ="<RFID>".getBytes();  
	private final static byte[] END_OF_RFID ="</RFID>".getBytes();	
	byte[] buffer= new byte[1024];

	protected void doExport(TagDataX data, OutputStream out) throws IOException 
	{
		out.write(STX_BYTES);
		data.getEPC().exportAsHexByteArray(out);
		out.write(ETX_BYTES);
		out.flush();
		
		if (debug) {
			int index=0;
			System.arraycopy(STX_BYTES, 0, buffer, index, STX_BYTES.length);
			index += STX_BYTES.length;
			data.getEPC().toHexByteArray(buffer, index);
			// Each EPC byte becomes two hex characters, so a 12-byte EPC moves the index forward
			// by 24.
			index += data.getEPC().getLength()*2;
			System.arraycopy(ETX_BYTES, 0, buffer, index, ETX_BYTES.length);
			index += ETX_BYTES.length;
			log.info("Sent frame for: "+new String(buffer, 0, index));
		}
	}

}

/*
 * Sends the EPC hex with its first four characters (two bytes) removed, followed by CRLF, and
 * flushes. The debug log is built from the full EPC hex plus CRLF.
 */
package com.welmevio.impl.advannetlib;

import com.welmevio.spec.model.TagDataX;

import java.io.IOException;
import java.io.OutputStream;

import net.ihg.util.StringUtil;

public class IdalizaSerialClient extends SerialClientAdvanNetLibX
{

	byte[] buffer= new byte[1024];


	protected void doExport(TagDataX data, OutputStream out) throws IOException 
	{
		String epc = data.getEPC().toHexString();
		// For "123456780000000000001111", substring(4) leaves "56780000000000001111".
		out.write(epc.substring(4, epc.length()).getBytes());
		out.write(StringUtil.CRLF_BYTES);
		out.flush();
		
		if (debug) {
			int index=0;
			data.getEPC().toHexByteArray(buffer, index);
			index += data.getEPC().getLength()*2;
			System.arraycopy(StringUtil.CRLF_BYTES, 0, buffer, index, StringUtil.CRLF_BYTES.length);
			index += StringUtil.CRLF_BYTES.length;
			log.info("Sent frame for: "+new String(buffer, 0, index));
		}
	}

	
	/**
	 * Prints the trimmed string for a fixed sample EPC, showing the substring(4) cut used by
	 * doExport.
	 */
	public static void main(String[] args)
	{
		try {
			String epc = "123456780000000000001111";
			System.out.println(epc.substring(4, epc.length()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Sends a text template to a remote socket address after filling in two placeholders. main reads
 * the template path, target host, port and optional EAN and EPC values. execute() loads the text
 * through loadMessage, prints it and hands it to the inherited sendMessage. Errors while loading
 * or sending are printed rather than thrown.
 */
package com.welmevio.utils;

import com.welmevio.util.net.SendFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import net.ihg.util.FileUtil;
import net.ihg.util.xmap.XMapParseException;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class SendMessage extends SendFile {
	private static final String EAN_PATTERN = "${EAN}";
	private static final String EPC_PATTERN = "${EPC}";
	
	private String ean;
	private String epc;
	
	public SendMessage(String fileName, InetSocketAddress address, String ean, String epc) {
		super(fileName, address);
		this.ean = ean;
		this.epc = epc;
	}
	
	public void execute() {
		try {
			String s = loadMessage(fileName, ean, epc);
			System.out.println("Message. " + s);
			sendMessage(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		CLAParser parser = new CLAParser();

		parser.addStringOption("f", "file", "Relative path of template to send", true, false);
		parser.addStringOption("x", "ean", "EAN message part", false, false);
		parser.addStringOption("y", "epc", "EPC message part", false, false);
		parser.addStringOption("a", "address", "Address of remote host", true, false);
		parser.addIntegerOption("p", "port", "Port of remote host", true, false);

		String fileName;
		String address;
		String ean;
		String epc;
		int port;
		try {
			parser.parse(args);
			
			fileName = parser.getStringOptionValue("f", null);
			address = parser.getStringOptionValue("a", null);
			ean = parser.getStringOptionValue("x", null);
			epc = parser.getStringOptionValue("y", null);
			port = parser.getIntegerOptionValue("p", 3000);
		} catch (OptionException e) {
			e.printStackTrace();
			return;
		}
		SendMessage app = new SendMessage(fileName, new InetSocketAddress(address, port), ean, epc);
		app.execute();
	}
	
	/**
	 * The template is looked up first as a file path and then as a classpath resource with the
	 * same name, and the stream is kept in the inherited is field.
	 */
	protected String loadMessage(String name, String ean, String epc) throws XMapParseException, IOException {
		try {
			is = new BufferedInputStream(new FileInputStream(name));
		} catch (Exception e) {
			//ignore. try with resources
		}
		if (is == null) is = getClass().getClassLoader().getResourceAsStream(name);
		
		String s = FileUtil.inputStreamToString(is);
		// Every literal occurrence of the placeholder is replaced, and a null value leaves the
		// placeholder in the text; for example "<ean>${EAN}</ean>" with ean 8412 becomes
		// "<ean>8412</ean>".
		if (ean != null) s = s.replace(EAN_PATTERN, ean);
		if (epc != null) s = s.replace(EPC_PATTERN, epc);
		return s;
	}
}

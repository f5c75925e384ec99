/*
 * Reads a message file, parses it once in the constructor, then times repeated serialising or
 * parsing. The constructor first tries MessageUtil; if that fails and -m was given, it parses the
 * bytes as an XMap, builds an object from it and prints its serialised size for the -b or -x
 * route. main stores the options in static fields before constructing, because the constructor and
 * decode read them, then runs encode or decode for the chosen number of rounds.
 */
package com.welmevio.utils;

import com.welmevio.serializable.ByteArrayMarshallable;
import com.welmevio.util.MessageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.mutil.FileUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

import snaq.util.jclap.CLAParser;
import snaq.util.jclap.OptionException;

public class MessageConsole {

    private static Integer rounds;
    private static Boolean useMarshallable;
    private static Boolean useXMLMarshallable;
    private static Boolean useByteArrayMarshallable;

    private byte[] input;

    private Message message;

    private Object marshallable;

    public MessageConsole(File f) throws Exception {
        String input_string = FileUtil.fileToString(f);
        // The file is read as text and re-encoded as UTF-8, and every later parse works from these
        // bytes.
        this.input = input_string.getBytes("UTF-8");
        System.out.println("File Size: " + this.input.length);
        try {
            message = MessageUtil.fromInputStream(new ByteArrayInputStream(this.input), true);
        } catch (Exception e) {
            // Without -m the original parse failure propagates to main, which prints it.
            if(!useMarshallable) {
                throw e;
            }
            Map xmap = XMapManager.getDefaultParser().loadFromInputStream(new ByteArrayInputStream(this.input), false);
            Map tmp = new HashMap();
            // The parsed map is wrapped under the key id so that XMLMarshallableUtil.getObject can
            // look it up by that key.
            tmp.put("id", xmap);
            marshallable = XMLMarshallableUtil.getObject(tmp, "id");
            // When both -b and -x apply, the ByteArrayMarshallable route wins; an object that
            // matches neither prints no size.
            if(useByteArrayMarshallable && marshallable instanceof ByteArrayMarshallable) {
                byte[] bb = ((ByteArrayMarshallable)marshallable).toByteArray();
                System.out.println("ByteArrayMarshallable Size: " + bb.length);
            } else if(useXMLMarshallable && marshallable instanceof XMLMarshallable) {
                try {
                    byte[] bb = XMapManager.getDefaultParser().mapToBinary("mm", ((XMLMarshallable)marshallable).toXMap(), "UTF-8", false);
                    System.out.println("XMLMarshallable Size: " + bb.length);
                } catch (XMapDumpException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Serialises: MessageUtil.toByteArray for a parsed message, otherwise the same conversion the
     * constructor measured; the results are discarded because only the time counts.
     */
    private void decode() throws Exception {
        if(message != null) {
            MessageUtil.toByteArray(message);
        } else if(useMarshallable && marshallable != null){
            if(useByteArrayMarshallable && marshallable instanceof ByteArrayMarshallable) {
                ((ByteArrayMarshallable)marshallable).toByteArray();
            } else if(useXMLMarshallable && marshallable instanceof XMLMarshallable) {
                XMapManager.getDefaultParser().mapToBinary("mm", ((XMLMarshallable)marshallable).toXMap(), "UTF-8", false);
            }
        }
    }

    private void encode() throws XMapParseException, IOException {
        if(message != null) {
            // Re-parses the stored bytes on each call and replaces message, so each round repeats
            // the constructor's parse.
            message = MessageUtil.fromInputStream(new ByteArrayInputStream(this.input), true);
        } else if(marshallable != null) {
        }
    }
	
	public static void main(String[] args) {

		// Setup parser.
		CLAParser parser = new CLAParser();
		parser.addStringOption("f", "file", "Message file", true, false);
        parser.addIntegerOption("r", "round", "Encoding/decoding rounds", false, false);
        parser.addBooleanOption("e", "encoding", "Test encoding", false);
        parser.addBooleanOption("d", "decoding", "Test decoding", false);
        parser.addBooleanOption("m", "marshallable", "Use marshallable", false);
        parser.addBooleanOption("x", "XMLMarshallable", "Use XMLMarshallable", false);
        parser.addBooleanOption("b", "ByteArrayMarshallable", "Use ByteArrayMarshallable", false);

		String filename;
        boolean encode, decode;

		try {
			// Parse program arguments.
			parser.parse(args);
			// Extract parameters.
			filename = parser.getStringOptionValue("f", null);
            encode = parser.getBooleanOptionValue("e", false);
            decode = parser.getBooleanOptionValue("d", false);
            useMarshallable = parser.getBooleanOptionValue("m", false);
            useXMLMarshallable = parser.getBooleanOptionValue("x", false);
            useByteArrayMarshallable = parser.getBooleanOptionValue("b", false);
            rounds = parser.getIntegerOptionValue("r", 100);
		} catch (OptionException e) {
			// Failed to parse arguments. Print usage instructions.
			parser.printUsage(System.out, true);
			return;
		}

		try {
			File f = new File(filename);
            System.out.println("filename: " + f.getAbsolutePath());
            // An unusable file is only reported; the constructor still runs, and its exception is
            // printed by the catch below.
            if(!f.exists() || f.isDirectory() || !f.canRead()) {
                System.out.println("Invalid file: " + f.getAbsolutePath());
            }
			MessageConsole app = new MessageConsole(f);
            // -e takes precedence over -d; with neither flag the file is parsed once and nothing
            // is timed.
            if(encode) {
                long t = System.nanoTime();
                for(int i = 0; i < rounds; i++) {
                    app.encode();
                }
                // Elapsed nanoseconds divided by rounds*1000 give microseconds per round; for
                // example 5,000,000 ns over 100 rounds prints 50.0 us.
                System.out.println("Time per round: " + (((double)(System.nanoTime() - t))/(rounds*1000)) + " us");
            } else if(decode) {
                long t = System.nanoTime();
                for(int i = 0; i < rounds; i++) {
                    app.decode();
                }
                System.out.println("Time per round: " + (((double)(System.nanoTime() - t))/(rounds*1000)) + " us");
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}

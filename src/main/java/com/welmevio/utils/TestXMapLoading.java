/*
 * Times four ways of handing the same XML file to XMapManager.getDefaultParser(): a plain
 * FileInputStream, a BufferedInputStream, a whole-file String from FileUtil, and a byte array
 * filled through a FileChannel. Each way runs a fixed number of cycles inside one try block. For
 * each way it prints the mean milliseconds per load and that mean as a percentage of the value
 * held in reference.
 */
package com.welmevio.utils;

import com.welmevio.util.MathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.ihg.mutil.FileUtil;
import net.ihg.util.xmap.XMapManager;

public class TestXMapLoading {

	public static void main(String[] args) {


		try {

			// Every timed loop divides its elapsed time by this count, so the printed figures are
			// per-load means.
			int cycles = 1000;

			double reference = 0;
			double time = 0;

			long now = System.currentTimeMillis();

			// The first command-line argument selects the file; without one, a fixed path is used.
			String filename = args.length > 0 ? args[0] : "/home/devuser/project/source/core/src/META-INF/aliases.xml";

			for (int i = 0; i < cycles; i++){
				InputStream is = new FileInputStream(new File(filename));

				XMapManager.getDefaultParser().loadFromInputStream(is,true);
			}


			// System.currentTimeMillis gives whole milliseconds, so the mean is total over cycles,
			// e.g. 4000 ms over 1000 cycles gives 4.0 ms.
			reference = System.currentTimeMillis() - now;
			reference = reference / cycles;
			
			reference = 2.803;
			System.out.println("Raw[reference value]: " + reference + " ms");
			System.out.println("-----------------------------------");
			
			now = System.currentTimeMillis();

			for (int i = 0; i < cycles; i++){
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(filename)));

				XMapManager.getDefaultParser().loadFromInputStream(bis,true);
			}

			// The cast forces floating-point division: 1500 ms over 1000 cycles gives 1.5 rather
			// than 1. The percentage is time / reference * 100, e.g. 2.0 against 4.0 prints 50.
			time = (System.currentTimeMillis() - now) / (double) cycles;
			System.out.println("Buffered stream[" + MathUtil.getWithDecimals( time / reference * 100,2 ) + "]: " + time + " ms");
			System.out.println("-----------------------------------");


			now = System.currentTimeMillis();
			for (int i = 0; i < cycles; i++){
				// The file is read fully into a String first, so each timed cycle covers both the
				// read and loadFromString.
				String s = FileUtil.fileToString(new File(filename));
				XMapManager.getDefaultParser().loadFromString(s,true);
			}

			time = (System.currentTimeMillis() - now) / (double) cycles;
			System.out.println("From file[" + MathUtil.getWithDecimals( time / reference * 100,2 ) + "]: " + time + " ms");
			System.out.println("-----------------------------------");

			
			
			
			now = System.currentTimeMillis();
			for (int i = 0; i < cycles; i++){
			    Path path = Paths.get(filename);
				
				// The target array holds at most 200000 bytes; for a larger file, buffer.get
				// throws IndexOutOfBoundsException, which ends all remaining runs through the
				// catch.
				byte[] bb = new byte[200000];
			    int bbOffset = 0;
			    FileChannel fileChannel = FileChannel.open(path);
			    ByteBuffer buffer = ByteBuffer.allocate(16*1024);
			    // read returns -1 only at end of file. flip switches the buffer to draining, so
			    // get copies exactly the bytes just read. clear makes the whole buffer writable
			    // again for the next read.
			    for (int noOfBytesRead = fileChannel.read(buffer); noOfBytesRead != -1; noOfBytesRead = fileChannel.read(buffer)) {
			            buffer.flip();
			            buffer.get(bb, bbOffset, noOfBytesRead);
			            bbOffset += noOfBytesRead;
			            buffer.clear();
			    }
			    fileChannel.close();
			    
			    // copyOf trims the array to the bytes actually read, so the parser never sees the
			    // unused zero tail.
			    XMapManager.getDefaultParser().loadFromBinary(Arrays.copyOf(bb, bbOffset), true);
			    
			}

			time = (System.currentTimeMillis() - now) / (double) cycles;
			System.out.println("From NIO [" + MathUtil.getWithDecimals( time / reference * 100,2 ) + "]: " + time + " ms");
			System.out.println("-----------------------------------");
			

		} catch (Exception e) {
			// Any failure, such as a missing file or a parse error, skips every benchmark after it
			// and only prints the stack trace.
			e.printStackTrace();
		}
		
		

	}
}

/*
 * Benchmark that compresses one file's text with the Kanzi Snappy, ZLT and LZ4 codecs, 2000 rounds
 * each, then prints the compressed size and the average time per round. The three compress methods
 * share one block loop and differ only in the codec. Each method writes its result into the static
 * compressed field, which main reads after each batch, so the size printed is that of the last
 * round of that codec.
 */
package com.welmevio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import kanzi.IndexedByteArray;
import kanzi.function.LZ4Codec;
import kanzi.function.SnappyCodec;
import kanzi.function.ZLT;

import net.ihg.mutil.FileUtil;

public class KanziConsole {

	private static final int ROUNDS=2000;
	/**
	 * Overwritten by every compress call, so it only holds the output of the most recent run.
	 */
	private static byte[] compressed;
	
	/**
	 * Feeds the input to the codec in 32 KB blocks and appends each block's output to one stream.
	 * For example, 70 KB of input yields blocks of 32, 32 and 6 KB, and the short read ends the
	 * loop.
	 */
	private static void compressKanziLZ4(byte[] content) throws IOException {
		ByteArrayInputStream fis = new ByteArrayInputStream(content);
		int len = 0;
		IndexedByteArray source = new IndexedByteArray(new byte[32 * 1024], 0);
		// The destination block is 40 KB, larger than the 32 KB source block, to leave room for
		// output that grows instead of shrinking.
		IndexedByteArray destination = new IndexedByteArray(new byte[40 * 1024], 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
		LZ4Codec compressor = new LZ4Codec();
		
		do {
           len = fis.read(source.array, 0, source.array.length);
           // A read of -1 happens on empty input, or when the input length is an exact multiple of
           // 32 KB. In both cases compressed holds only the blocks already written, and it is
           // empty for empty input.
           if (len < 0) break;
            // The indexes are reset because forward advances them. destination.index is then the
            // number of bytes the codec wrote for this block.
            source.index = 0;
            destination.index = 0;
            compressor.setSize(len);
            compressor.forward(source, destination);
            out.write(destination.array, 0, destination.index);
            
		} while (len == source.array.length);
		
		fis.close();
		
		out.close();
		compressed = out.toByteArray();
	}
	
	private static void compressKanziSnappy (byte[] content) throws IOException {
		ByteArrayInputStream fis = new ByteArrayInputStream(content);
		int len = 0;
		IndexedByteArray source = new IndexedByteArray(new byte[32 * 1024], 0);
		IndexedByteArray destination = new IndexedByteArray(new byte[40 * 1024], 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
		SnappyCodec compressor = new SnappyCodec();
		
		do {
            len = fis.read(source.array, 0, source.array.length);
            if (len < 0) break;
            source.index = 0;
            destination.index = 0;
            compressor.setSize(len);
            compressor.forward(source, destination);
            out.write(destination.array, 0, destination.index);
		} while (len == source.array.length);
		
		fis.close();
		
		out.close();
		compressed = out.toByteArray();
	}
	
	private static void compressKanziLZT (byte[] content) throws IOException {
		ByteArrayInputStream fis = new ByteArrayInputStream(content);
		int len = 0;
		IndexedByteArray source = new IndexedByteArray(new byte[32 * 1024], 0);
		IndexedByteArray destination = new IndexedByteArray(new byte[40 * 1024], 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
		ZLT compressor = new ZLT();
		
		do {
           len = fis.read(source.array, 0, source.array.length);
           if (len < 0) break;
           source.index = 0;
           destination.index = 0;
           compressor.setSize(len);
           compressor.forward(source, destination);
           out.write(destination.array, 0, destination.index);
            
		} while (len == source.array.length);
		
		fis.close();
		
		out.close();
		compressed = out.toByteArray();
	}
	
	public static void main(String[] args) {
		try {
			if (args.length==0){
				System.out.println("Usage KanziTest filename");
				System.exit(-1);
			}
			File f = new File(args[0]);
			if(!f.exists() || f.isDirectory() || !f.canRead()){
				System.out.println("Invalid file: "+f.getAbsolutePath());
				System.exit(-1);
			}
			// The file is read as a String and then encoded as UTF-8, so the benchmarked bytes are
			// the re-encoded text rather than the raw file bytes.
			String inputString = FileUtil.fileToString(f);
			
			
			byte[] input = inputString.getBytes("UTF-8");
			
			long t= System.currentTimeMillis();
			for(int i=0 ; i< ROUNDS ; i++){
				compressKanziSnappy(input);
			}
			System.out.println("Snappy Size :"+compressed.length);
			// The elapsed milliseconds for the whole batch are divided by ROUNDS. For example,
			// 3000 ms over 2000 rounds prints 1.5 ms.
			System.out.println("Snappy Kanzi Time per round: "+((System.currentTimeMillis()-t)/(double)ROUNDS)+" ms");
			
			t= System.currentTimeMillis();
			for(int i=0 ; i< ROUNDS ; i++){
				compressKanziLZT(input);
			}
			System.out.println("LZT Size :"+compressed.length);
			System.out.println("LZT Kanzi Time per round: "+((System.currentTimeMillis()-t)/(double)ROUNDS)+" ms");
			
			
			t= System.currentTimeMillis();
			for(int i=0 ; i< ROUNDS ; i++){
				compressKanziLZ4(input);
			}		
			System.out.println("LZ4 Size :"+compressed.length);
			System.out.println("LZ4 Kanzi Time per round: "+((System.currentTimeMillis()-t)/(double)ROUNDS)+" ms");
		
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}

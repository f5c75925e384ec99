package com.welmevio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers.
 */
public class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * Zips the file into a file beside it: its name plus ".zip" with keepOriginalName, else its
	 * name, a time stamp and ".zip" (so that rotated files do not overwrite each other). The
	 * original stays. Returns the zip file.
	 */
	public static File zipFile(File f, boolean keepOriginalName) throws IOException {
		String name = keepOriginalName ? f.getName() : f.getName() + "." + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new java.util.Date());
		File zip = new File(f.getAbsoluteFile().getParentFile(), name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); InputStream in = new FileInputStream(f)) {
			out.putNextEntry(new ZipEntry(f.getName()));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			out.closeEntry();
		}
		return zip;
	}
}

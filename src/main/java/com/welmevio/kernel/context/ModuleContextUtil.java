package com.welmevio.kernel.context;

import java.io.File;

import com.welmevio.kernel.util.KernelUtil;

/**
 * The context of the running module: its base directory is the kernel property KEONNBASE.
 */
public class ModuleContextUtil {

	public static boolean hasContext() {
		return getBaseDir() != null;
	}

	public static File getBaseDir() {
		String s = KernelUtil.getProperty("KEONNBASE");
		return s == null || s.trim().isEmpty() ? null : new File(s.trim());
	}
}

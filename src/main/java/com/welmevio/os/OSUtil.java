package com.welmevio.os;

import com.welmevio.util.net.NetworkSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Host operating system helpers: OS detection, native library paths and running OS commands.
 */
public class OSUtil {

	public static final String OS_NAME = System.getProperty("os.name", "");
	public static final String OS_ARCH = System.getProperty("os.arch", "");
	public static final boolean IS_WINDOWS = OS_NAME.toLowerCase().startsWith("windows");
	public static final boolean IS_MACOSX = OS_NAME.toLowerCase().startsWith("mac");
	public static final boolean IS_LINUX = OS_NAME.toLowerCase().startsWith("linux");
	public static final boolean IS_LINUX_ARM = IS_LINUX && OS_ARCH.toLowerCase().startsWith("arm");

	/** Folder, under the base dir, that holds the native libraries as os/arch/lib. */
	public static final String NATIVE_LIB_DIR_NAME = "native";

	public static String printOS() {
		return OS_NAME + " " + System.getProperty("os.version", "") + " " + OS_ARCH;
	}

	/** Path of a native library relative to the native folder, e.g. linux/amd64/libm6e.so. */
	public static String getRelativeLibraryPathX(String lib) {
		String os = IS_WINDOWS ? "windows" : IS_MACOSX ? "macosx" : OS_NAME.toLowerCase().replace(' ', '_');
		return os + File.separator + OS_ARCH + File.separator + System.mapLibraryName(lib);
	}

	/** Absolute path of a native library under KEONNBASE (or the working dir)/native. */
	public static String getLibraryPathX(String lib) {
		String base = System.getProperty("KEONNBASE", System.getProperty("user.dir"));
		return new File(new File(base, NATIVE_LIB_DIR_NAME), getRelativeLibraryPathX(lib)).getAbsolutePath();
	}

	/**
	 * Puts the folder of the native library on java.library.path and loads it when asked.
	 */
	public static String getLibraryPathX(String dirName, String lib, boolean load) {
		String path = getLibraryPathX(lib);
		String dir = new File(path).getParent();
		String lp = System.getProperty("java.library.path", "");
		if (!Arrays.asList(lp.split(File.pathSeparator)).contains(dir)) {
			System.setProperty("java.library.path", lp.isEmpty() ? dir : lp + File.pathSeparator + dir);
		}
		if (load) {
			System.load(path);
		}
		return path;
	}

	public static void loadNative(String dirName, String lib) {
		getLibraryPathX(dirName, lib, true);
	}

	public static boolean isVMWareNetwork(NetworkSettings ns) {
		return nameStarts(ns, "vmnet") || macStarts(ns, "00:50:56", "00:0c:29", "00:05:69");
	}

	public static boolean isVirtualBoxNetwork(NetworkSettings ns) {
		return nameStarts(ns, "vboxnet") || macStarts(ns, "08:00:27", "0a:00:27");
	}

	private static boolean nameStarts(NetworkSettings ns, String prefix) {
		return ns.getName() != null && ns.getName().toLowerCase().startsWith(prefix);
	}

	private static boolean macStarts(NetworkSettings ns, String... prefixes) {
		byte[] b = ns.getMacAddress();
		if (b == null || b.length < 3) {
			return false;
		}
		String mac = String.format("%02x:%02x:%02x", b[0], b[1], b[2]);
		for (String p : prefixes) {
			if (mac.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	/** Plays a sound resource of the classpath with the host's command line player. */
	public static void playSound(String resource) {
		try {
			InputStream in = OSUtil.class.getClassLoader().getResourceAsStream(resource);
			if (in == null) {
				in = OSUtil.class.getResourceAsStream(resource);
			}
			if (in == null) {
				System.err.println("Sound not found: " + resource);
				return;
			}
			File f = File.createTempFile("sound", resource.substring(resource.lastIndexOf('.')));
			f.deleteOnExit();
			java.nio.file.Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			in.close();
			String player = IS_MACOSX ? "afplay" : IS_WINDOWS ? "start" : "mpg123";
			runOSCommandXX(new String[] {player, f.getAbsolutePath()});
		} catch (IOException e) {
			System.err.println("Unable to play sound " + resource + ": " + e.getMessage());
		}
	}

	/** Starts the command and hands back the process. */
	public static Process runOSCommandXX(String[] cmd) throws IOException {
		return new ProcessBuilder(cmd).start();
	}

	private static String[] split(String cmd) {
		StringTokenizer st = new StringTokenizer(cmd);
		String[] ret = new String[st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			ret[i] = st.nextToken();
		}
		return ret;
	}

	/**
	 * Runs the command to its end and returns its standard output and error, in this order.
	 * envp holds name=value pairs added to the environment; dir is the working dir (null: current).
	 */
	public static BufferedReader[] runOSCommandX(String[] cmd, String[] envp, File dir) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (dir != null) {
			pb.directory(dir);
		}
		if (envp != null) {
			for (String e : envp) {
				int i = e.indexOf('=');
				if (i > 0) {
					pb.environment().put(e.substring(0, i), e.substring(i + 1));
				}
			}
		}
		final Process p = pb.start();
		p.getOutputStream().close();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					p.getErrorStream().transferTo(err);
				} catch (IOException e) {
					// the process went away, the error output ends here
				}
			}
		}, "OSUtil-stderr");
		t.start();
		byte[] out = p.getInputStream().readAllBytes();
		try {
			t.join();
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted running " + Arrays.asList(cmd));
		}
		return new BufferedReader[] {
			new BufferedReader(new StringReader(new String(out))),
			new BufferedReader(new StringReader(err.toString()))
		};
	}

	public static BufferedReader[] runOSCommandX(String cmd, String[] envp, File dir) throws IOException {
		return runOSCommandX(split(cmd), envp, dir);
	}

	public static BufferedReader[] runOSCommandX(String[] cmd) throws IOException {
		return runOSCommandX(cmd, null, null);
	}

	public static BufferedReader[] runOSCommandX(String cmd) throws IOException {
		return runOSCommandX(split(cmd), null, null);
	}

	/** Runs the command and returns its error output when errorStream is set, else its output. */
	public static BufferedReader runOSCommand(String[] cmd, String[] envp, File dir, boolean errorStream) throws IOException {
		return runOSCommandX(cmd, envp, dir)[errorStream ? 1 : 0];
	}

	public static BufferedReader runOSCommand(String[] cmd, String[] envp, File dir) throws IOException {
		return runOSCommand(cmd, envp, dir, false);
	}

	public static BufferedReader runOSCommand(String[] cmd) throws IOException {
		return runOSCommand(cmd, null, null, false);
	}

	public static BufferedReader runOSCommand(String cmd) throws IOException {
		return runOSCommand(split(cmd), null, null, false);
	}

	/** The output followed by the error output of a finished command. */
	public static String processRunOSCommandX(BufferedReader[] brs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (BufferedReader br : brs) {
			if (br == null) {
				continue;
			}
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
			br.close();
		}
		return sb.toString();
	}
}

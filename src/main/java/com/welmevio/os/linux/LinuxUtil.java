package com.welmevio.os.linux;

import com.welmevio.os.OSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

import net.ihg.util.FileUtil;
import net.ihg.util.ObjectHelper;

/**
 * Linux host helpers: installing files with owner and mode, init.d services, board detection.
 */
public class LinuxUtil {

	/**
	 * Copies a classpath resource to the target, creating its folder, then sets owner and mode
	 * (e.g. "rwxr-xr-x"). An existing target is kept unless overwrite is set.
	 */
	public static void copyResourceToPath(String resource, Path target, String owner, String perms, boolean overwrite) throws IOException {
		if (!overwrite && Files.exists(target)) {
			return;
		}
		InputStream in = LinuxUtil.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("Resource not found: " + resource);
		}
		try {
			makeParent(target);
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		setOwnerAndPerms(target, owner, perms);
	}

	/** As copyResourceToPath, with the text as the content of the file. */
	public static void copyContentToPath(String content, Path target, String owner, String perms, boolean overwrite) throws IOException {
		if (!overwrite && Files.exists(target)) {
			return;
		}
		makeParent(target);
		Files.write(target, content.getBytes(StandardCharsets.UTF_8));
		setOwnerAndPerms(target, owner, perms);
	}

	public static void changeOwner(Path path, String owner) throws IOException {
		UserPrincipal up = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner);
		Files.setOwner(path, up);
	}

	private static void makeParent(Path target) throws IOException {
		Path parent = target.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
	}

	private static void setOwnerAndPerms(Path target, String owner, String perms) throws IOException {
		if (!ObjectHelper.isVoid(perms)) {
			Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(perms));
		}
		if (!ObjectHelper.isVoid(owner)) {
			changeOwner(target, owner);
		}
	}

	/** True on a BeagleBone board (AM33xx), as the device tree or cpuinfo names it. */
	public static boolean isBBB() {
		for (String f : new String[] {"/proc/device-tree/model", "/proc/cpuinfo"}) {
			try {
				File file = new File(f);
				if (file.canRead()) {
					String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					if (s.contains("BeagleBone") || s.contains("AM33XX")) {
						return true;
					}
				}
			} catch (IOException e) {
				// unreadable: not a BeagleBone for this check
			}
		}
		return false;
	}

	/** Enables the /etc/init.d service at boot with update-rc.d. */
	public static void enableInitdService(String name, boolean failOnError) throws IOException {
		run(new String[] {"update-rc.d", name, "defaults"}, failOnError);
	}

	/** Starts the /etc/init.d service. */
	public static void startInitdService(String name, boolean failOnError) throws IOException {
		run(new String[] {"/etc/init.d/" + name, "start"}, failOnError);
	}

	private static void run(String[] cmd, boolean failOnError) throws IOException {
		BufferedReader[] brs = OSUtil.runOSCommandX(cmd);
		String error = FileUtil.readerToString(brs[1]);
		if (failOnError && !ObjectHelper.isVoid(error)) {
			throw new IOException("Error executing " + String.join(" ", cmd) + ": " + error);
		}
	}
}

/*
 * Reads URLs and classpath resources as text, and lists the files of a classpath folder; names are
 * resolved through the class loader of URLUtil, and getURLs treats file, jar and other roots each
 * in its own way.
 */
package net.ihg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Reading URLs and classpath resources. */
public class URLUtil {

	public static String readURL(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return FileUtil.inputStreamToString(in);
		}
	}

	public static String readURL(String url) throws IOException {
		return readURL(new URL(url));
	}

	/** The text of a classpath resource, or null when there is none. */
	public static String loadContent(String resource) throws IOException {
		URL url = URLUtil.class.getClassLoader().getResource(resource);
		return url == null ? null : readURL(url);
	}

	/**
	 * The files of a classpath folder (every folder of that name on the classpath, in a directory
	 * or a jar; not recursive). A path that names a file gives that file.
	 */
	public static Iterator<URL> getURLs(String path) throws IOException {
		List<URL> result = new ArrayList<URL>();
		String folder = path.endsWith("/") ? path : path + "/";
		Enumeration<URL> roots = URLUtil.class.getClassLoader().getResources(path);
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			if ("file".equals(root.getProtocol())) {
				File f;
				try {
					f = new File(root.toURI());
				} catch (URISyntaxException e) {
					throw new IOException("Bad resource URL: " + root, e);
				}
				if (f.isFile()) {
					result.add(root);
				} else {
					// listFiles gives null for an unreadable directory; sorting yields files in
					// name order, and subfolders are skipped.
					File[] children = f.listFiles();
					if (children != null) {
						java.util.Arrays.sort(children);
						for (File c : children) if (c.isFile()) result.add(c.toURI().toURL());
					}
				}
			} else if ("jar".equals(root.getProtocol())) {
				URLConnection c = root.openConnection();
				// Caching is turned off before the JarFile is taken, since the finally block
				// closes it.
				c.setUseCaches(false);
				JarFile jar = ((JarURLConnection) c).getJarFile();
				try {
					// Base keeps everything up to and including the first "!/", so base plus an
					// entry name addresses that entry in the same jar.
					String base = root.toString().substring(0, root.toString().indexOf("!/") + 2);
					Enumeration<JarEntry> entries = jar.entries();
					boolean any = false;
					while (entries.hasMoreElements()) {
						JarEntry e = entries.nextElement();
						String n = e.getName();
						// Only direct children: for folder conf/, conf/a.xml is kept but
						// conf/sub/b.xml has a slash after the prefix and is left out.
						if (!e.isDirectory() && n.startsWith(folder) && n.indexOf('/', folder.length()) < 0) {
							result.add(new URL(base + n));
							any = true;
						}
					}
					// When nothing in the folder matched and path itself is a file entry, the root
					// URL names that file.
					if (!any && jar.getEntry(path) != null && !jar.getEntry(path).isDirectory()) result.add(root);
				} finally {
					jar.close();
				}
			} else {
				result.add(root);
			}
		}
		return result.iterator();
	}
}

package net.ihg.util.xmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Helpers on XMaps: repeated children, loading and storing through URLs, replacing values. */
public class XMapUtil {

	/**
	 * Adds value under key: the first value is put as is, a second one turns the entry into a
	 * List.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addMultipleChild(Map m, String key, Object value) {
		Object old = m.get(key);
		if (old == null && !m.containsKey(key)) {
			m.put(key, value);
		} else if (old instanceof MultipleChild) {
			((List) old).add(value);
		} else {
			List l = new MultipleChild();
			l.add(old);
			l.add(value);
			m.put(key, l);
		}
	}

	/** The list a repeated child turns into, so a List value that was given is kept apart. */
	@SuppressWarnings("rawtypes")
	private static class MultipleChild extends ArrayList {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The children named element inside m's container: a one-item list for a single child, an
	 * empty list when there are none, null when the container is absent.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> List<T> getMultipleChild(Map m, String container, String element) {
		if (m == null) return null;
		Object c = m.get(container);
		if (c == null) return null;
		List l = new ArrayList();
		if (!(c instanceof Map)) return l;
		Object items = ((Map) c).get(element);
		if (items instanceof Collection) l.addAll((Collection) items);
		else if (items != null) l.add(items);
		return l;
	}

	/** Puts every item of the collection under key (as repeated elements), marshalling XMLMarshallables. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void createMultipleChildMap(Map m, String key, Collection items) {
		List l = new ArrayList();
		if (items != null) {
			for (Object o : items) l.add(o instanceof XMLMarshallable ? ((XMLMarshallable) o).toXMap() : o);
		}
		m.put(key, l);
	}

	/** Replaces the value of the first key found in m or its nested maps and lists; false if none. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean replaceValue(Map m, String key, Object value) {
		if (m == null) return false;
		if (m.containsKey(key)) {
			m.put(key, value);
			return true;
		}
		for (Object v : m.values()) {
			if (v instanceof Map && replaceValue((Map) v, key, value)) return true;
			if (v instanceof Collection) {
				for (Object o : (Collection) v) {
					if (o instanceof Map && replaceValue((Map) o, key, value)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads the XML at url (the content of its root element) into target: a Map gets the entries,
	 * an XMLMarshallable reads them with fromXMap.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void loadFromURL(URL url, Object target) throws IOException, XMapParseException {
		Map m;
		try (InputStream in = url.openStream()) {
			m = XMapManager.getDefaultParser().loadFromInputStream(in, true);
		}
		if (target instanceof Map) {
			((Map) target).putAll(m);
		} else {
			try {
				((XMLMarshallable) target).fromXMap(m);
			} catch (net.ihg.serializable.InvalidFormatException e) {
				throw new XMapParseException("Invalid content in " + url + ": " + e.getMessage(), e);
			}
		}
	}

	/** Writes the object's XMap as XML with the given root element to url; name tells the content in errors. */
	public static void storeToURL(URL url, XMLMarshallable obj, String root, String name)
			throws IOException, XMapDumpException, URISyntaxException {
		Map m = obj.toXMap();
		if (m == null) throw new XMapDumpException("Nothing to store for " + name);
		write(url, XMapManager.getDefaultParser().mapToBinary(root, m, "UTF-8", true));
	}

	/** Writes m as XML with the given root element to url (a file URL, or one that accepts output). */
	@SuppressWarnings("rawtypes")
	public static void storeToURL(URL url, Map m, String root, String name) throws IOException, XMapDumpException, URISyntaxException {
		write(url, XMapManager.getDefaultParser().mapToBinary(root, m, "UTF-8", true));
	}

	private static void write(URL url, byte[] content) throws IOException, URISyntaxException {
		if ("file".equals(url.getProtocol())) {
			File f = new File(url.toURI());
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				out.write(content);
			}
		} else {
			URLConnection c = url.openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(content);
			}
			if (c instanceof java.net.HttpURLConnection) c.getInputStream().close();
		}
	}
}

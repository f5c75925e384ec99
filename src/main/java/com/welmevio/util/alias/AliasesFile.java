package com.welmevio.util.alias;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

/**
 * An XML file of object definitions in the class factory's aliases format: each child of the
 * root element is one definition, a map with its <code>class</code> (class name or alias) and
 * its configuration. getAliases() builds the objects through the class factory.
 */
public class AliasesFile {

	private final URL url;
	private final Map<String, Object> definitions;

	private AliasesFile(URL url, Map<String, Object> definitions) {
		this.url = url;
		this.definitions = definitions;
	}

	public static AliasesFile fromFile(File f) throws IOException, XMapParseException {
		return fromURL(f.toURI().toURL());
	}

	@SuppressWarnings("unchecked")
	public static AliasesFile fromURL(URL url) throws IOException, XMapParseException {
		try (InputStream in = url.openStream()) {
			return new AliasesFile(url, XMapManager.getDefaultParser().loadFromInputStream(in, true));
		}
	}

	public URL getURL() {
		return url;
	}

	/**
	 * The objects of the file's definitions, in file order, each created when the iterator
	 * reaches it. Entries that are not definitions (plain text) are skipped; a repeated name holds
	 * a list of definitions, each built.
	 */
	public Iterator<InitializableBase> getAliases() {
		final List<Map> defs = new ArrayList<Map>();
		for (Object v : definitions.values()) {
			if (v instanceof Map)
				defs.add((Map) v);
			else if (v instanceof List)
				for (Object o : (List) v)
					if (o instanceof Map)
						defs.add((Map) o);
		}
		final Iterator<Map> it = defs.iterator();
		return new Iterator<InitializableBase>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			@SuppressWarnings("unchecked")
			public InitializableBase next() {
				Object o = ClassFactoryManager.getGlobal().getInstance(new LinkedHashMap<String, Object>(it.next()));
				return o instanceof InitializableBase ? (InitializableBase) o : null;
			}
		};
	}
}

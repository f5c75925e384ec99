/*
 * Converts between XML documents and XMaps of nested LinkedHashMaps, Lists and Strings, using the
 * JDK DOM parser and Transformer. Every load method ends in toMap on the root element, which
 * recurses through toValue to turn each child into a String or nested map and merges repeated
 * names with XMapUtil.addMultipleChild. mapToString and mapToBinary both go through dump, which
 * builds a DOM under the given root, fills it recursively with fill, and serialises it.
 */
package net.ihg.util.xmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML &lt;-&gt; XMap. Loading returns the content of the root element as a Map: each child element
 * becomes a key; an element with only text becomes its String value (trimmed when asked);
 * attributes become keys of the element's map; repeated elements become a List. Dumping does the
 * reverse, with a List written as repeated elements and any other value as text.
 */
public class XMapManager {

	/**
	 * There are no instance fields, and each call makes its own DocumentBuilder or Transformer, so
	 * one instance serves every caller.
	 */
	private static final XMapManager parser = new XMapManager();

	/** Root element name when none is given. */
	private static final String DEFAULT_ROOT = "xmap";

	public static XMapManager getDefaultParser() {
		return parser;
	}

	@SuppressWarnings("rawtypes")
	public Map loadFromInputStream(InputStream in, boolean trim) throws XMapParseException, IOException {
		try {
			return toMap(builder().parse(in).getDocumentElement(), trim);
		} catch (org.xml.sax.SAXException e) {
			throw new XMapParseException("XML error: " + e.getMessage(), e);
		} finally {
			// The caller's stream is closed here even when parsing fails.
			in.close();
		}
	}

	@SuppressWarnings("rawtypes")
	public Map loadFromString(String xml, boolean trim) throws XMapParseException {
		try {
			// Unlike loadFromInputStream, an IOException is wrapped too, so only
			// XMapParseException escapes.
			return toMap(builder().parse(new InputSource(new StringReader(xml))).getDocumentElement(), trim);
		} catch (org.xml.sax.SAXException | IOException e) {
			throw new XMapParseException("XML error: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	public Map loadFromBinary(byte[] xml, boolean trim) throws XMapParseException {
		try {
			return loadFromInputStream(new ByteArrayInputStream(xml), trim);
		} catch (IOException e) {
			throw new XMapParseException("XML error: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	public byte[] mapToBinary(String root, Map m, String encoding, boolean indent) throws XMapDumpException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dump(root, m, encoding, indent, new StreamResult(out));
		return out.toByteArray();
	}

	@SuppressWarnings("rawtypes")
	public String mapToString(String root, Map m, boolean indent) throws XMapDumpException {
		try {
			// The bytes are written as UTF-8 and decoded with the same charset, so the declaration
			// and the String agree.
			return new String(mapToBinary(root, m, "UTF-8", indent), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new XMapDumpException(e.getMessage(), e);
		}
	}

	private static DocumentBuilder builder() throws XMapParseException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Entity expansion, external general and parameter entities, external DTD loading and
			// XInclude are all turned off; a parser that rejects any of these settings makes the
			// load fail with XMapParseException.
			f.setExpandEntityReferences(false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			return f.newDocumentBuilder();
		} catch (Exception e) {
			throw new XMapParseException("XML parser unavailable: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object toValue(Element e, boolean trim) {
		// An element becomes a String only with no child elements and no attributes; <a>x</a>
		// gives "x", <a/> gives "", and <a id="1">x</a> gives the map {id=1}, losing its text.
		boolean hasChildren = false;
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				hasChildren = true;
				break;
			}
		}
		if (!hasChildren && e.getAttributes().getLength() == 0) {
			String text = e.getTextContent();
			return trim ? text.trim() : text;
		}
		return toMap(e, trim);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map toMap(Element e, boolean trim) {
		Map m = new LinkedHashMap();
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Attr a = (Attr) atts.item(i);
			m.put(a.getName(), a.getValue());
		}
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element c = (Element) nl.item(i);
			// A second element with the same tag turns the entry into a List, so
			// <r><a>1</a><a>2</a></r> gives {a=[1, 2]}; an attribute and a child element with the
			// same name also merge into one List.
			XMapUtil.addMultipleChild(m, c.getTagName(), toValue(c, trim));
		}
		return m;
	}

	@SuppressWarnings("rawtypes")
	private static void dump(String root, Map m, String encoding, boolean indent, StreamResult result)
			throws XMapDumpException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
			// A null root becomes DEFAULT_ROOT; an invalid root name fails here and surfaces as
			// the generic Cannot write XML error.
			Element e = doc.createElement(root == null ? DEFAULT_ROOT : root);
			doc.appendChild(e);
			fill(doc, e, m);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
			if (indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			t.transform(new DOMSource(doc), result);
		} catch (XMapDumpException e) {
			// Rethrown unchanged so the invalid-name message from fill is not wrapped again.
			throw e;
		} catch (Exception e) {
			throw new XMapDumpException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	private static void fill(Document doc, Element parent, Map m) throws XMapDumpException {
		for (Object o : m.entrySet()) {
			Map.Entry en = (Map.Entry) o;
			// Entries with a null key or value write nothing.
			if (en.getKey() == null || en.getValue() == null) continue;
			String name = en.getKey().toString();
			Object v = en.getValue();
			List<Object> values = new ArrayList<Object>();
			// A Collection or Object[] becomes repeated elements of one name, the reverse of
			// loading: {a=[1, 2]} writes <a>1</a><a>2</a>. Null items are skipped, and an empty
			// collection writes no element.
			if (v instanceof Collection) values.addAll((Collection) v);
			else if (v instanceof Object[]) values.addAll(java.util.Arrays.asList((Object[]) v));
			else values.add(v);
			for (Object item : values) {
				if (item == null) continue;
				Element c;
				try {
					c = doc.createElement(name);
				} catch (org.w3c.dom.DOMException e) {
					throw new XMapDumpException("Not a valid element name: " + name, e);
				}
				parent.appendChild(c);
				// An XMLMarshallable is written as its XMap, and a map nests as child elements;
				// any other value is written as its toString text.
				if (item instanceof XMLMarshallable) item = ((XMLMarshallable) item).toXMap();
				if (item instanceof Map) fill(doc, c, (Map) item);
				else c.setTextContent(item.toString());
			}
		}
	}
}

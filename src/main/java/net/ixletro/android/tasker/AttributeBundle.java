/*
 * Stores a tree of keyed text entries and child nodes. The tree can be built in code and written
 * as XML or an Android Bundle, or read back from XML text, a file, a stream or a Bundle. A null or
 * unreadable source, text without a tag or a parse failure sets the error flag checked by hasError
 * rather than throwing. Readers then call verify and the typed getters, which throw
 * PackFormatException when a required value is missing. Writers put entries in the order they
 * should appear, since the maps keep insertion order and both writers follow it.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A named, versioned node of stored data: text entries and child nodes by key, attributes per
 * entry, and attributes of the node itself. In the XML form a node is an element named after its
 * tag, with its key in "sr" and its version in "ve"; a text entry is an element named after its
 * key. In the Bundle form the tag, version and attributes sit under keys that start with ':'.
 */
public class AttributeBundle
{
	private static final String KEY_ATTR = "sr", VERSION_ATTR = "ve";

	private String tag;
	private int version;
	private boolean error;
	/**
	 * A key mapped to null, from registerKey, holds its position but is written by neither writer
	 * and counts as absent in has.
	 */
	private final Map entries = new LinkedHashMap(); // String -> String or AttributeBundle
	/**
	 * Per-entry maps are created lazily by putAttribute and keep their own insertion order.
	 */
	private final Map keyAttrs = new HashMap(); // String key -> Map of attribute -> value
	/**
	 * Null values, from setReserved, hold a position and are skipped when writing.
	 */
	private final Map attrs = new LinkedHashMap(); // String -> String
	/**
	 * Keys listed here are left out of getChildNames but are still written.
	 */
	private final Set skipped = new LinkedHashSet(); // String

	public AttributeBundle(String tag, int version)
	{
		this.tag = tag;
		this.version = version;
	}

	public AttributeBundle(String xml)
	{
		parse(xml);
	}

	public AttributeBundle(File file)
	{
		this(openQuietly(file));
	}

	public AttributeBundle(InputStream in)
	{
		if (in == null)
			error = true;
		else {
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[8192];
				// Reads to the end of the stream and decodes the whole text as UTF-8 before
				// parsing; the finally block closes the stream even on failure.
				for (int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
				parse(out.toString("UTF-8"));
			} catch (IOException e) {
				Log.error("AttributeBundle", "read", e);
				error = true;
			} finally {
				AppUtils.closeQuietly(in);
			}
		}
	}

	public AttributeBundle(Bundle b)
	{
		// A Bundle made by toBundle always has ":tag"; anything else is marked as an error and
		// left empty.
		if (b == null || !b.containsKey(":tag"))
			error = true;
		else {
			tag = b.getString(":tag");
			version = b.getInt(":ver");
			final Bundle na = b.getBundle(":attrs");
			if (na != null)
				for (String k : na.keySet())
					attrs.put(k, na.getString(k));
			final Bundle ka = b.getBundle(":keyattrs");
			for (String k : b.keySet()) {
				// Keys starting with ':' carry the tag, version and attributes, so entry keys must
				// never start with ':' or they will be lost on the way back.
				if (k.startsWith(":")) continue;
				final Object v = b.get(k);
				// Nested Bundles become child nodes; any other value is kept as its string form.
				entries.put(k, v instanceof Bundle ? new AttributeBundle((Bundle)v) : String.valueOf(v));
				// Per-entry attributes are restored only for keys present as entries.
				final Bundle a = ka == null ? null : ka.getBundle(k);
				if (a != null)
					for (String an : a.keySet())
						putAttribute(k, an, a.getString(an));
			}
		}
	}

	private static InputStream openQuietly(File file)
	{
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			Log.error("AttributeBundle", "open " + file, e);
			return null;
		}
	}

	private void parse(String xml)
	{
		// Anything before the first tag (a byte order mark, a stray prefix) is passed over.
		final int start = xml == null ? -1 : xml.indexOf('<');
		if (start == -1) {
			error = true;
			return;
		}
		// Any exception, including a bad "ve" number from readElement, ends up as the error flag
		// rather than propagating.
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml.substring(start)))).getDocumentElement();
			readElement(root);
		} catch (Exception e) {
			Log.error("AttributeBundle", "parse", e);
			error = true;
		}
	}

	private void readElement(Element e)
	{
		tag = e.getTagName();
		// A missing "ve" attribute reads as version 0. "sr" and "ve" are kept out of the node
		// attributes because writeXml adds them itself.
		version = parseInt(e.getAttribute(VERSION_ATTR), 0);
		final NamedNodeMap na = e.getAttributes();
		for (int i = 0; i < na.getLength(); i++) {
			final Node a = na.item(i);
			if (!a.getNodeName().equals(VERSION_ATTR) && !a.getNodeName().equals(KEY_ATTR))
				attrs.put(a.getNodeName(), a.getNodeValue());
		}
		final NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			final Element c = (Element)children.item(i);
			// An element carrying "sr" is a child node keyed by that value, and its tag is its
			// element name. Any other element is a text entry keyed by its element name, and its
			// attributes become that entry's attributes.
			if (c.hasAttribute(KEY_ATTR)) {
				final AttributeBundle child = new AttributeBundle(null, 0);
				child.readElement(c);
				entries.put(c.getAttribute(KEY_ATTR), child);
			} else {
				final String key = c.getTagName();
				// getTextContent joins all nested text, so an entry element with markup inside
				// flattens to its text.
				entries.put(key, c.getTextContent());
				final NamedNodeMap ca = c.getAttributes();
				for (int j = 0; j < ca.getLength(); j++)
					putAttribute(key, ca.item(j).getNodeName(), ca.item(j).getNodeValue());
			}
		}
	}

	private static int parseInt(String s, int def)
	{
		// An empty or absent attribute gives the default; a non-numeric one throws
		// NumberFormatException.
		return s == null || s.length() == 0 ? def : Integer.parseInt(s);
	}

	public final boolean hasError() { return error; }

	public final String getClassName() { return tag; }

	public final boolean isTag(String name) { return name.equals(tag); }

	public final int getVersion() { return version; }

	/**
	 * A node of another type, or of a newer version than the reader knows, can't be read.
	 */
	public final void verify(String type, int maxVersion)
	{
		// The PackFormatException carries the version that was found.
		if (!type.equals(tag) || version > maxVersion) {
			Log.error("AttributeBundle", "expected " + type + " v" + maxVersion + ", found " + tag + " v" + version);
			throw new PackFormatException(version);
		}
	}

	//------------------------------------------------------
	// entries

	public final boolean has(String key) { return entries.get(key) != null; }

	// keeps the key's place in the written order, whether or not a value follows
	public final void registerKey(String key)
	{
		if (!entries.containsKey(key))
			entries.put(key, null);
	}

	public final void putString(String key, String value)
	{
		// A null value is ignored, so any earlier value under the key stays in place.
		if (value != null)
			entries.put(key, value);
	}

	public final void putInt(String key, int value) { entries.put(key, String.valueOf(value)); }

	public final void putLong(String key, long value) { entries.put(key, String.valueOf(value)); }

	public final void putBoolean(String key, boolean value) { entries.put(key, String.valueOf(value)); }

	public final void putBundle(String key, AttributeBundle child) { entries.put(key, child); }

	public final String getString(String key)
	{
		final Object v = entries.get(key);
		return v instanceof String ? (String)v : null;
	}

	public final String getStringOrDefault(String key, String def)
	{
		final String v = getString(key);
		return v == null ? def : v;
	}

	public final int getInt(String key)
	{
		final String v = getString(key);
		// Unlike the two-argument form, a missing key is a format error; text that isn't a number
		// throws NumberFormatException in both forms.
		if (v == null)
			throw new PackFormatException(version);
		return Integer.parseInt(v.trim());
	}

	public final int getInt(String key, int def)
	{
		final String v = getString(key);
		return v == null ? def : Integer.parseInt(v.trim());
	}

	public final long getLong(String key, long def)
	{
		final String v = getString(key);
		return v == null ? def : Long.parseLong(v.trim());
	}

	public final boolean getBoolean(String key) { return getBoolean(key, false); }

	public final boolean getBoolean(String key, boolean def)
	{
		final String v = getString(key);
		// Only "true", in any case, reads as true; any other text reads as false.
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public final AttributeBundle getBundle(String key)
	{
		final Object v = entries.get(key);
		return v instanceof AttributeBundle ? (AttributeBundle)v : null;
	}

	public final void putAttribute(String key, String name, String value)
	{
		Map m = (Map)keyAttrs.get(key);
		if (m == null)
			keyAttrs.put(key, m = new LinkedHashMap());
		m.put(name, value);
	}

	public final String getAttribute(String key, String name)
	{
		final Map m = (Map)keyAttrs.get(key);
		return m == null ? null : (String)m.get(name);
	}

	//------------------------------------------------------
	// node attributes

	// the names that stand as attributes of this node, in the order they are written
	public final void setReserved(String[] names)
	{
		// Names already present keep their value and position; names never set afterwards stay
		// null and are not written.
		for (String n : names)
			if (!attrs.containsKey(n))
				attrs.put(n, null);
	}

	public final void setAttr(String name, String value) { attrs.put(name, value); }

	public final int getIntAttr(String name)
	{
		// A missing attribute, or one reserved but never set, is a format error.
		final String v = (String)attrs.get(name);
		if (v == null)
			throw new PackFormatException(version);
		return Integer.parseInt(v);
	}

	//------------------------------------------------------
	// children

	public final void skipTag(String key) { skipped.add(key); }

	/**
	 * The text form has no binary prefix left once parsed (parse passes over anything before the
	 * first tag), so there is nothing more to skip.
	 */
	public final void skipBytes(int count) { }

	// keys of the child nodes not skipped, in stored order
	public final Set getChildNames()
	{
		// A fresh set on each call, so callers may reorder or change it without affecting this
		// node. Registered keys with null values and text entries are excluded.
		final Set names = new LinkedHashSet();
		for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry e = (Map.Entry)it.next();
			if (e.getValue() instanceof AttributeBundle && !skipped.contains(e.getKey()))
				names.add(e.getKey());
		}
		return names;
	}

	// sorts an insertion-ordered set (as getChildNames gives) in place
	public static void sortNames(Set names)
	{
		// Natural String order, so "arg10" sorts before "arg2".
		final List sorted = new ArrayList(names);
		Collections.sort(sorted);
		names.clear();
		names.addAll(sorted);
	}

	/**
	 * indexedKey("arg", 3) gives "arg3", the key writeList uses for item 3.
	 */
	public static String indexedKey(String prefix, int index) { return prefix + index; }

	// values are ElementInterface, keyed by prefix + map key
	public final void writeMap(String prefix, Map map, int flags)
	{
		for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry e = (Map.Entry)it.next();
			// Each value serializes itself with the same flags, and its node lands under prefix
			// plus map key, replacing any entry already there.
			putBundle(prefix + e.getKey(), ((ElementInterface)e.getValue()).serialize(flags));
		}
	}

	// items are ElementInterface, under indexedKey(prefix, i)
	public final void writeList(String prefix, List list, int flags)
	{
		for (int i = 0; i < list.size(); i++)
			putBundle(indexedKey(prefix, i), ((ElementInterface)list.get(i)).serialize(flags));
	}

	//------------------------------------------------------
	// text and Bundle forms

	public static void writeHeader(StringBuilder sb)
	{
		// Writes a lone <dvi> element holding SceneManager's version.
		sb.append("<dvi>").append(SceneManager.getVersion()).append("</dvi>\n");
	}

	/**
	 * No flag changes the text form; the flags shape what serialize puts in.
	 */
	public final String toXml(int flags)
	{
		final StringBuilder sb = new StringBuilder();
		// The root gets no "sr" attribute since it has no key.
		writeXml(sb, null, 0);
		return sb.toString();
	}

	private void writeXml(StringBuilder sb, String key, int depth)
	{
		// A node tagged "Int" at version 1 under key "arg0" opens as <Int sr="arg0" ve="1">,
		// followed by its set node attributes, with each child written one tab deeper.
		indent(sb, depth).append('<').append(tag);
		if (key != null)
			sb.append(' ').append(KEY_ATTR).append("=\"").append(escape(key, true)).append('"');
		sb.append(' ').append(VERSION_ATTR).append("=\"").append(version).append('"');
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry a = (Map.Entry)it.next();
			if (a.getValue() != null)
				sb.append(' ').append(a.getKey()).append("=\"").append(escape((String)a.getValue(), true)).append('"');
		}
		sb.append(">\n");
		for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry e = (Map.Entry)it.next();
			final String k = (String)e.getKey();
			if (e.getValue() instanceof AttributeBundle)
				((AttributeBundle)e.getValue()).writeXml(sb, k, depth + 1);
			else if (e.getValue() != null) {
				// Text entries become <key attrs>value</key> on one line, which readElement reads
				// back as a text entry because it has no "sr".
				indent(sb, depth + 1).append('<').append(k);
				final Map m = (Map)keyAttrs.get(k);
				if (m != null)
					for (Iterator ait = m.entrySet().iterator(); ait.hasNext(); ) {
						final Map.Entry a = (Map.Entry)ait.next();
						sb.append(' ').append(a.getKey()).append("=\"").append(escape((String)a.getValue(), true)).append('"');
					}
				sb.append('>').append(escape((String)e.getValue(), false)).append("</").append(k).append(">\n");
			}
		}
		indent(sb, depth).append("</").append(tag).append(">\n");
	}

	private static StringBuilder indent(StringBuilder sb, int depth)
	{
		for (int i = 0; i < depth; i++)
			sb.append('\t');
		return sb;
	}

	private static String escape(String s, boolean attr)
	{
		// Attribute values and element text share this routine; attr picks the stricter form
		// needed inside quotes.
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attr ? "&quot;" : "\""); break;
			// line breaks and tabs in attributes would come back as spaces
			case '\n': sb.append(attr ? "&#10;" : "\n"); break;
			// A carriage return is escaped in both forms because XML parsers turn a raw CR or CRLF
			// into a line feed.
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append(attr ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public final Bundle toBundle()
	{
		final Bundle b = new Bundle();
		// Metadata goes under ':'-prefixed keys, which the Bundle constructor reads back and skips
		// when rebuilding entries.
		b.putString(":tag", tag);
		b.putInt(":ver", version);
		final Bundle na = new Bundle();
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry a = (Map.Entry)it.next();
			if (a.getValue() != null)
				na.putString((String)a.getKey(), (String)a.getValue());
		}
		b.putBundle(":attrs", na);
		final Bundle ka = new Bundle();
		for (Iterator it = entries.entrySet().iterator(); it.hasNext(); ) {
			final Map.Entry e = (Map.Entry)it.next();
			final String k = (String)e.getKey();
			// Child nodes nest as Bundles and null placeholder entries are dropped; entry
			// attributes go into ":keyattrs" under the entry's key.
			if (e.getValue() instanceof AttributeBundle)
				b.putBundle(k, ((AttributeBundle)e.getValue()).toBundle());
			else if (e.getValue() != null)
				b.putString(k, (String)e.getValue());
			final Map m = (Map)keyAttrs.get(k);
			if (m != null) {
				final Bundle a = new Bundle();
				for (Iterator ait = m.entrySet().iterator(); ait.hasNext(); ) {
					final Map.Entry ae = (Map.Entry)ait.next();
					a.putString((String)ae.getKey(), (String)ae.getValue());
				}
				ka.putBundle(k, a);
			}
		}
		b.putBundle(":keyattrs", ka);
		return b;
	}
}

package com.belnenor.android.mdm.safe.helpers;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import android.util.Base64;

/**
 * DOM helpers for the profile XML (root element "apptecprofile") read by ApptecProfile.setProfile.
 *
 * Options lists: an entry "dontReplaceNewLine" keeps the line breaks of every value; any other
 * entry is a tag name whose value keeps its line breaks (e.g. "signature" of mail accounts).
 * All other values have their line breaks removed.
 */
public class ApptecProfileParser {

	private static final String OPTION_DONT_REPLACE_NEWLINE = "dontReplaceNewLine";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Parses the profile text into a DOM document. Comments stay in the tree; the caller skips
	 * leading comment nodes itself.
	 */
	public static Document parseProfile(String xml) throws ParserConfigurationException, SAXException, IOException {
		if(xml == null) {
			throw new IOException("no profile data");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With namespaces off, getNodeName returns the tag as written, prefix included, and all
		// name comparisons below rely on that.
		factory.setNamespaceAware(false);
		// The profile needs no external entities; parsers that do not know these features keep
		// their defaults.
		try {
			// Failing to set a feature is ignored, and the factory's defaults then apply.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignore) {}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Trimmed because leading whitespace before an XML declaration is a parse error.
		return builder.parse(new InputSource(new StringReader(xml.trim())));
	}

	/**
	 * Returns the first element called name (in document order) below parent whose parent element
	 * is called parentName. parent itself counts as a possible parent, so
	 * getNode("info", "apptecprofile", root, null) finds a direct child of the root and
	 * getNode("server", "generalSettings", root, null) a grandchild. A null parent or no match
	 * returns dflt.
	 */
	public static Node getNode(String name, String parentName, Node parent, Node dflt) {
		if(name == null || parent == null) {
			return dflt;
		}
		Node found = findNode(name, parentName, parent);
		return (found != null) ? found : dflt;
	}

	private static Node findNode(String name, String parentName, Node parent) {
		// A null parentName accepts any parent. The test applies to the node whose children are
		// being scanned.
		boolean parentMatches = (parentName == null) || parentName.equals(parent.getNodeName());
		NodeList children = parent.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if(parentMatches && name.equals(child.getNodeName())) {
				return child;
			}
			// Depth-first: a match nested in an earlier child wins over a direct child that comes
			// later. Example: in <a><b><x/></b><x/></a>, with parent a and no parentName, the x
			// inside b is returned.
			Node found = findNode(name, parentName, child);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	public static BasicNameValuePair[] getAllValues(NodeList nodes, String prefix) {
		return getAllValues(nodes, prefix, null);
	}

	/**
	 * One pair (prefix + tag name, text) per element in nodes that holds a plain value. Elements
	 * that contain further elements (sub-blocks such as security/password) are skipped; the
	 * caller reads them with their own prefix.
	 */
	public static BasicNameValuePair[] getAllValues(NodeList nodes, String prefix, ArrayList<String> options) {
		ArrayList<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
		if(nodes != null) {
			if(prefix == null) {
				prefix = "";
			}
			for(int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Text, comment and block elements are skipped, so the pairs can have fewer
				// entries than nodes.
				if(node.getNodeType() != Node.ELEMENT_NODE || hasElementChildren(node)) {
					continue;
				}
				String tag = node.getNodeName();
				// Repeated tags give repeated pairs, in document order.
				values.add(new BasicNameValuePair(prefix + tag, getValue(node, options)));
			}
		}
		return values.toArray(new BasicNameValuePair[values.size()]);
	}

	public static JSONArray getAllSubnodesForNodeAsBase64EncodedJSONArray(NodeList nodes) {
		return getAllSubnodesForNodeAsBase64EncodedJSONArray(nodes, null);
	}

	/**
	 * One JSONObject per element in nodes (e.g. each network of a wifi block); each of its child
	 * elements becomes tag: Base64(UTF-8 text), encoded without line breaks. Readers decode the
	 * values with Base64.DEFAULT or NO_WRAP, which both accept this form.
	 */
	public static JSONArray getAllSubnodesForNodeAsBase64EncodedJSONArray(NodeList nodes, ArrayList<String> options) {
		JSONArray ret = new JSONArray();
		if(nodes == null) {
			return ret;
		}
		for(int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			if(item.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			JSONObject entry = new JSONObject();
			NodeList settings = item.getChildNodes();
			for(int j = 0; j < settings.getLength(); j++) {
				Node setting = settings.item(j);
				if(setting.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String value = getValue(setting, options);
				try {
					// NO_WRAP keeps each value on one line of the JSON. A value that cannot be put
					// is logged and left out of the entry.
					entry.put(setting.getNodeName(), Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ret.put(entry);
		}
		return ret;
	}

	private static String getValue(Node node, ArrayList<String> options) {
		// getTextContent joins the text of all descendants.
		String value = node.getTextContent();
		if(value == null) {
			return "";
		}
		// Options match the tag of the value element itself, not the tag of its parent.
		if(options != null && (options.contains(OPTION_DONT_REPLACE_NEWLINE) || options.contains(node.getNodeName()))) {
			return value;
		}
		// Line breaks are removed, not replaced by spaces: "a\r\nb" becomes "ab".
		return value.replace("\r", "").replace("\n", "");
	}

	private static boolean hasElementChildren(Node node) {
		NodeList children = node.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}

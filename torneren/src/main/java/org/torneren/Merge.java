package org.torneren;

import java.util.Hashtable;

import org.w3c.dom.NodeList;

//<merge name="name">
//   <e><s>from</s><t>to</t></e>*
//</merge>
public class Merge {
	public String name;
	private Hashtable<String, String> pairs = new Hashtable<String, String>();

	public Merge(XML doc) throws Exception {
		this.name = doc.getAttribute("name");
		NodeList nl = doc.getRelativeNodeList("e");
		for (int i = 0; i < nl.getLength(); ++i) {
			// A missing s or t reads as an empty string, and a repeated s keeps its last t.
			pairs.put(XML.getOptionalValue(nl.item(i), "s", ""), XML.getOptionalValue(nl.item(i), "t", ""));
		}
	}

	/**
	 * Returns null when s is not one of the merged strings.
	 */
	public String getMergedValue(String s) {
		return pairs.get(s);
	}
}

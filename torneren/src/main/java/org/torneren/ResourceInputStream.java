package org.torneren;

import java.io.InputStream;

/**
 * Opens the map files that ship on the classpath, such as roman_slp1.xml.
 */
public class ResourceInputStream {
	public InputStream getInputStream(String mapName) throws Exception {
		// The leading slash makes the name absolute on the classpath, not relative to this
		// package.
		InputStream is = ResourceInputStream.class.getResourceAsStream("/" + mapName + ".xml");
		if (is == null) {
			throw new Exception(String.format("map %s not found", mapName));
		}
		return is;
	}
}

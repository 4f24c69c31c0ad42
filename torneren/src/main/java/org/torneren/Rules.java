package org.torneren;

import java.util.Hashtable;

/**
 * The parser registered for each control word that starts a group.
 */
public class Rules {
	private Hashtable<String, Parser> parsers = new Hashtable<String, Parser>();

	/**
	 * A later add for the same control word replaces the earlier parser.
	 */
	public void add(String controlWord, Parser p) {
		parsers.put(controlWord, p);
	}

	/**
	 * Null when no parser is registered for the word.
	 */
	public Parser lookup(String controlWord) {
		return parsers.get(controlWord);
	}
}

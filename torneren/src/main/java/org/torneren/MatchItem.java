package org.torneren;

/**
 * The characters that may stand at one position before (context) or after (extension) an edge.
 */
public class MatchItem {
	private String chars;

	public MatchItem(String chars) {
		this.chars = chars;
	}

	/**
	 * An empty chars string matches no character.
	 */
	public boolean matches(char ch) {
		return chars.indexOf(ch) != -1;
	}
}

package org.torneren;

import java.io.BufferedWriter;

/**
 * One RTF token: a control word with its optional value, or a run of text. actual holds the text
 * as it stood in the source, value the text as it is read.
 */
public class Token {
	public String controlWord;
	public String value;
	public String actual;
	public int start;
	public int end;
	public String whiteSpaceRemoved;
	public String nonStandard;

	public Token(String controlWord, String value, String actual, int start, int end, String whiteSpaceRemoved, String nonStandard) {
		this.controlWord = controlWord;
		this.value = value;
		this.actual = actual;
		this.start = start;
		this.end = end;
		this.whiteSpaceRemoved = whiteSpaceRemoved;
		this.nonStandard = nonStandard;
	}

	/**
	 * Writes the token back as it stood in the source; a null writer writes nothing.
	 */
	public void dump(BufferedWriter out) throws Exception {
		if (out == null) {
			return;
		}
		// Control words are rebuilt from their parts: any nonStandard prefix first, then the value
		// right after the word, then the delimiter whitespace it had.
		if (controlWord != null) {
			if (nonStandard != null) {
				out.write(nonStandard);
			}
			out.write("\\" + controlWord);
			if (value != null) {
				out.write(value);
			}
			if (whiteSpaceRemoved != null) {
				out.write(whiteSpaceRemoved);
			}
		} else {
			// Text tokens are written verbatim from the source form.
			out.write(actual);
		}
	}
}

package org.torneren.admin;

import java.util.Comparator;

/**
 * A word and its count. As a Comparator it orders by word when sortByWord is set, else by count,
 * highest first.
 */
public class WordInfo implements Comparator<WordInfo> {
	/**
	 * Static, so one setting applies to every comparator until it is changed.
	 */
	public static boolean sortByWord;
	public String word;
	public int count;

	public WordInfo() {}

	public WordInfo(String word, int count) {
		this.word = word;
		this.count = count;
	}

	@Override
	public int compare(WordInfo w1, WordInfo w2) {
		if (sortByWord) {
			return w1.word.compareTo(w2.word);
		}
		// Highest count first. With non-negative counts the subtraction cannot overflow.
		return w2.count - w1.count;
	}
}

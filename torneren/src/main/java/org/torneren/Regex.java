package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**Wrapper around a subset of the Pattern and Matcher classes of Java.
*/

public class Regex 
{
	
	protected Pattern p;
	protected Matcher m;

	/**
	 * Leaves p and m null; they must be set before any matcher method is called.
	 */
	public Regex() {}
	
	public Regex(String text, String pattern) 
	{
		p = Pattern.compile(pattern);
		// Each instance binds one pattern to one text; reset swaps the text but keeps the pattern.
		m = p.matcher(text);
	}

        /**<code>reset()</code> resets the matcher to match against
           new input text.
           @param text the new text string to match against.
        */
       
	public void reset(String text) { m.reset(text); }

        /**<code>find()</code> searches the input text for the next
           match of the pattern the object was created with.
        */
       
	public boolean find() { return m.find(); }

        /**<code>matchEntireString()</code> determines if the whole input text
           matches the pattern the object was created with.
        */
       
	public boolean matchEntireString() { return m.matches(); }

        /**<code>getGroup()</code> returns the text captured by the given
           group in the last match.

           @param n the group number extracted from.
        */
       
	public String getGroup(int n) { return m.group(n); }

        /**<code>getOffset()</code> returns the start position in the input
           text of the given group in the last match.

           @param n the group number from which the position is returned from.
        */
       
	public int getOffset(int n) { return m.start(n); }

        /**<code>getGroupCount()</code> returns the number of capturing
           groups in the pattern.
        */
        
	public int getGroupCount() { return m.groupCount(); }

        /**<code>replace()</code> replaces every match of the pattern in the
           input text with <var>replacement</var>.
           @param replacement the replacement string.
        */
        
	public String replace(String replacement) {
		// Matcher.replaceAll resets the matcher first, so every match in the text is replaced
		// regardless of earlier find calls.
		return m.replaceAll(replacement);
	}
	
	public static String replace(String s, String pattern, String replacement) 
	{
		// The pattern is compiled on every call; for repeated use, an instance avoids recompiling
		// it.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(s);
		return m.replaceAll(replacement);
	}

	public static boolean matches(String s, String pattern) {
		// The argument order is the reverse of Pattern.matches. The result is true only if all of
		// s matches, not just a part of it.
		return Pattern.matches(pattern,s);
	}
	
}

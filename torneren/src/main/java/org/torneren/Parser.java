/*
 * Base for group parsers. canHandle judges the text at a brace, parse consumes the group and
 * returns the index after it, and handleToken applies one token to the parse state.
 */
package org.torneren;

public abstract class Parser 
{
	abstract boolean canHandle(RTF2 rtf, int n) throws Exception;
	abstract int parse(RTF2 rtf, int n, ParseState ps) throws Exception;
	abstract void handleToken(Token t, ParseState ps, StringBuffer b) throws Exception;
	abstract void handleToken(Token t, ParseState ps) throws Exception;
	
	
	int startup(RTF2 rtf,int n, String className) throws Exception 
	{
		String s = rtf.getRTF();
		
		if (s.charAt(n) != '{')
			throw new Exception("FonttblParser expecting a '{'");

		int start = n;
		n = rtf.writeEOLs(n+1);
		
		rtf.write(s.substring(start, n));
		
		return n;
	}
}

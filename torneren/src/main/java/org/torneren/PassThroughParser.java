/*
 * Copies any group to the output unchanged. canHandle accepts every position, parse writes the
 * opening brace through startup and then the rest of the group up to its matching brace, and both
 * token handlers do nothing.
 */
package org.torneren;

import java.io.BufferedWriter;

public class PassThroughParser extends Parser 
{
	BufferedWriter out;

	@Override
	public boolean canHandle(RTF2 rtf, int n)
	{
		return true;
	}

	@Override
	public int parse(RTF2 rtf, int n, ParseState ps) throws Exception 
	{
		this.out = rtf.getOutput();
		String s = rtf.getRTF();
		
		
		n = startup(rtf,n,"PassThroughParser");
		
		int nextIndex = skipGroup(s, n);

		if (out != null)
			out.write(s.substring(n,nextIndex));
		
		return nextIndex;
	}

	/**
	 * Recurses into nested groups. Example: on "{a{b}c}" starting at index 1, the inner call
	 * returns 5 and the outer call returns 7.
	 */
	public static int skipGroup(String s, int n) throws Exception
	{
		while (!eq(s,n,'}'))
		{
			if (eq(s,n,'{'))
				n = skipGroup(s, n + 1);
			else
				n++;
		}
		return n + 1;
	}

	// true if the character at n is ch and is not escaped by a backslash
	private static boolean eq(String s, int n, char ch) 
	{
		boolean rc = false;
		
		if (s.charAt(n) == ch)
			rc = s.charAt(n-1) != '\\' || s.charAt(n-2) == '\\';
		
		return rc;
	}

	@Override
	public void handleToken(Token t, ParseState ps, StringBuffer b) throws Exception {
	}

	@Override
	public void handleToken(Token t, ParseState ps) throws Exception {
	}




}

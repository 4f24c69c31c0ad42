/*
 * Copies an RTF font-table group to the output, recording each entry's font number and lower-cased
 * name in the shared static fonts table. It then rewrites default-font values already on the parse
 * stack from numbers to names. canHandle only peeks for a fonttbl control word after the opening
 * brace. parse does the copy and has to run before handleToken, which looks numbers up in fonts
 * and stores names under _font, _afont or _defaultFont. When Unicode conversion is on, parse also
 * appends one extra entry at the lowest unused number from 1 to 998.
 */
package org.torneren;

import java.io.BufferedWriter;
import java.util.Hashtable;

public class FonttblParser extends Parser 
{
	public static Hashtable<String,Boolean> themeFont = new Hashtable<String,Boolean>();

	/**
	 * Filled once at class load with eight control-word keys, each mapped to true.
	 */
	static
	{
		themeFont.put("flomajor",true);
		themeFont.put("fhimajor",true);
		themeFont.put("fdbmajor",true);
		themeFont.put("fbimajor",true);
		themeFont.put("flominor",true);
		themeFont.put("fhiminor",true);
		themeFont.put("fdbminor",true);
		themeFont.put("fbiminor",true);
	}

	BufferedWriter out;

	/**
	 * String.format supplies one int, the free font number chosen in parse, so a replacement
	 * template should take it with %d.
	 */
	String unicodeFontTemplate = "{\\f%d\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204}Arial Unicode MS;}";

	public void setUnicodeFontTemplate(String unicodeFontTemplate)
	{
		this.unicodeFontTemplate = unicodeFontTemplate;
	}

	/**
	 * Keyed by font number as text, shared by every instance and cleared at the start of each
	 * parse.
	 */
	public static Hashtable<String,FontInfo> fonts = new Hashtable<String, FontInfo>();

	@Override
	public boolean canHandle(RTF2 rtf, int n) throws Exception 
	{
		String s = rtf.getRTF();

		if (s.charAt(n) != '{')
			throw new Exception("FonttblParser expecting a '{'");

		n = rtf.skipEOLs(n);
		// Looks at the token just past the brace; plain text or another group there is declined.
		Token t = rtf.nextToken(n+1);

		if (t.controlWord == null)
			return false;

		return t.controlWord.equals("fonttbl");
	}

	@Override
	public int parse(RTF2 rtf, int n, ParseState ps) throws Exception 
	{
		String s = rtf.getRTF();

		this.out = rtf.getOutput();

		// startup has already written the opening brace and any line breaks after it, so returning
		// early below leaves only those written.
		n = startup(rtf,n,"FonttblParser");

		Token t = rtf.nextToken(n);
		if (!t.controlWord.equals("fonttbl"))
			return n;

		// Cleared so that numbers from an earlier table cannot resolve against this document.
		fonts.clear();

		t.dump(out);
		n = t.end;
		boolean inBrackets = false;
		String fontNumber = null;


		// One font entry per pass, either wrapped in its own braces or bare, until the table's
		// closing brace is reached.
		do
		{
			n = rtf.writeEOLs(n);
			inBrackets = s.charAt(n) == '{';

			if (inBrackets)
			{
				rtf.write('{');
				n++;
			}

			boolean more = true;

			// Copies control words and brace groups until a token without a control word appears;
			// that token, left in t, is taken as the font name.
			do
			{
				if (s.charAt(n) == '{')
				{
					more = true;
					
					// dumpGroup copies up to and including the first closing brace it meets.
					n = dumpGroup(s,n);
				}
				else
				{
					t = rtf.nextToken(n);

					more = t.controlWord != null;

					if (more)
					{
						// If an entry has more than one \f, the last one wins.
						if (t.controlWord.equals("f"))
							fontNumber = t.value;
						
						t.dump(out);
						n = t.end;
					}
				}
			}while(more);

			if (t.value==null)
				throw new Exception("Why is fontname null?");
			// Example: the name token "Times New Roman;" is stored as "times new roman".
			String fontName = t.value.toLowerCase();
			if (fontName.endsWith(";"))
				fontName = fontName.substring(0,fontName.length()-1);


			if (fontNumber == null)
			{
				throw new Exception("Why is font number null in FonttblParser?");
			}

			// A repeated font number replaces the earlier entry, and its used flag starts false
			// again.
			fonts.put(fontNumber, new FontInfo(fontNumber,fontName,false));

			t.dump(out);

			n = t.end;

			n = rtf.writeEOLs(n);

			if (s.charAt(n) == '{')
				n = dumpGroup(s, n);

			n = rtf.writeEOLs(n);
			// The semicolon may come after a trailing group rather than directly after the name.
			if (s.charAt(n) == ';')
			{
				n++;
				rtf.write(";");
			}

			if (inBrackets)
			{
				// Assumes the entry's closing brace is the next character, steps over it and
				// writes it out itself.
				rtf.write('}');
				n++;
			}

			fontNumber = null;

			n = rtf.writeEOLs(n);

		}while(s.charAt(n) != '}');



		int handle = ps.getCurrentHandle();

		// handleToken stored raw numbers for \deff before the table was known; each stack level's
		// value is swapped for the name, e.g. "0" becomes "times new roman". Numbers with no entry
		// stay as they are.
		for (int i=handle; i>=0; i--)
		{
			String dfn = ps.get("_defaultFont",i);

			if (dfn != null)
			{
				FontInfo fi = fonts.get(dfn);

				if (fi != null)
				{
					ps.update("_defaultFont", fi.fontName, i);
				}
			}
		}

		if (RTF2.convertToUnicode)
		{
			// Chooses the first number from 1 not in the table, e.g. 3 for a table holding 0, 1
			// and 2; if 1 through 998 are all taken, nothing is added.
			for (int i=1; i<999; i++)
			{
				if (fonts.get(Integer.toString(i)) == null)
				{
					String entry = String.format(unicodeFontTemplate,i);
					rtf.write(entry);
					handle = ps.getCurrentHandle();

					for (int j=handle; j>=0; j--)
					{
						// Every open level gets the same prefix, e.g. "\loch\f3 \hich\f3 " for
						// number 3.
						ps.update("_unicodeFontPrefix",String.format("\\loch\\f%d \\hich\\f%d ", i, i), j);
					}

					break;
				}
			}
		}

		// Writes the table's closing brace and returns the index just past it.
		rtf.write(s.charAt(n++));

		return n;
	}

	/**
	 * Advances the index past the group even when there is no output writer; escaped braces are
	 * not treated specially.
	 */
	private int dumpGroup(String s, int n) throws Exception 
	{
		int start = n;

		while (s.charAt(n) != '}')
			n++;

		n++;

		if (out != null)
			out.write(s.substring(start, n));

		return n;
	}

	@Override
	public void handleToken(Token t, ParseState ps, StringBuffer b) throws Exception 
	{
		if (t.controlWord == null)
			throw new Exception("No control word");

		String controlWord = t.controlWord;

		// A \dn token has its value and text both forced to "0".
		if (controlWord.equals("dn"))
		{
			t.value = "0";
			t.actual = "0";
		}
		else
		{
			boolean regularFont = controlWord.equals("f");
			boolean associatedFont = controlWord.equals("af");
			boolean defaultFont = controlWord.equals("deff") || controlWord.equals("adeff");
	
			//If the control word is f or af then we need to look up the font number and record
			//the font name as opposed to the number.
	
			FontInfo fi = fonts.get(t.value);
	
			if (regularFont || associatedFont)
			{
				// An f or af number that the table lacks throws; a found entry is marked used
				// before its name is stored.
				if (fi == null)
					throw new Exception(String.format("font number %s not found", t.value));
	
				fi.used = true;
	
				String key = null;
	
				if (regularFont)
					key = "_font";
				else
					key = "_afont";
	
				ps.addControlWord(key,fi.fontName);
			}
			else if (defaultFont)
			{
				// Before the table has been parsed the raw number is stored; parse later replaces
				// it with the name.
				if (fi != null)
					ps.addControlWord("_defaultFont",fi.fontName);
				else
					ps.addControlWord("_defaultFont",t.value);
			}
		}
	}

	@Override
	public void handleToken(Token t, ParseState ps) throws Exception {
		// Passes null for the buffer, which this class's handleToken never reads.
		handleToken(t, ps, null);
	}
}

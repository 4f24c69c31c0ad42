package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

public class RTF2
{
	/**
	 * Per font name, a count for each character seen in converted text, keyed by
	 * TextFormatter.charToSlashU; static, so counts build up over every instance and file.
	 */
	public static Hashtable<String, Hashtable<String, Integer>> usedChars = new Hashtable<String, Hashtable<String, Integer>>();

	/**
	 * Control words that nextToken leaves inside text runs instead of returning as control words,
	 * so resolveEntity can turn each into a character.
	 */
	private static Hashtable<String, Boolean> charCodes = new Hashtable<String, Boolean>();
	/**
	 * When false, mapped text is written as its original source, and parse skips the first pass.
	 */
	public static boolean convertToUnicode = true;
	public static boolean ignoreUnicodeCharacters = true;
	/**
	 * Incremented once per loop step while output is on; doDump is set only when it equals -1.
	 */
	public static int debug = 0;
	public static boolean doDump = false;
	/**
	 * Hex value of each of the 256 char codes: 0-15 for hex digits in either case, -1 for all
	 * others.
	 */
	private static int hexDigit[] = new int[256];
	public static Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
	private boolean skipNonStandard = true;
	private BufferedWriter out;
	private BufferedWriter log;
	private BufferedWriter extractionRaw;
	private BufferedWriter extractionProcessed;
	private String rtf;
	private int len;
	private Rules rules;
	private File file;
	private String platform;
	/**
	 * Set by a `{\*\clearState N}` group and consumed by the next outputTextByFont call, which
	 * then uses clearState instead of the dependent-text lookup.
	 */
	private boolean clearStateSet = false;
	private boolean clearState = true;
	private boolean accumulateToEOL = false;
	private StringBuilder accumulationBufferRaw = new StringBuilder();
	private StringBuilder accumulationBufferSLP1 = new StringBuilder();
	private FonttblParser fp;
	private String defaultFont;
	Hashtable<String, TransformMap> map;
	/**
	 * Keys of the form "virtualFont.level.run" for runs whose first character is dependent, filled
	 * only by the first pass.
	 */
	Hashtable<String, Boolean> dependantText = new Hashtable<String, Boolean>();
	private Parser passThroughParser;
	/**
	 * Per nesting level, a count of mapped-font text runs seen so far in this pass. It is cleared
	 * before each pass so both passes give a run the same (level, number) pair.
	 */
	private ArrayList<Integer> textNumber = new ArrayList<Integer>();
	
	static
	{
		for (int i = 0; i < hexDigit.length; i++)
		{
			hexDigit[i] = -1;
		}
		hexDigit['0'] = 0;
		hexDigit['1'] = 1;
		hexDigit['2'] = 2;
		hexDigit['3'] = 3;
		hexDigit['4'] = 4;
		hexDigit['5'] = 5;
		hexDigit['6'] = 6;
		hexDigit['7'] = 7;
		hexDigit['8'] = 8;
		hexDigit['9'] = 9;
		hexDigit['a'] = 10;
		hexDigit['A'] = 10;
		hexDigit['b'] = 11;
		hexDigit['B'] = 11;
		hexDigit['c'] = 12;
		hexDigit['C'] = 12;
		hexDigit['d'] = 13;
		hexDigit['D'] = 13;
		hexDigit['e'] = 14;
		hexDigit['E'] = 14;
		hexDigit['f'] = 15;
		hexDigit['F'] = 15;

		charCodes.put("u", true);
		charCodes.put("bullet", true);
		charCodes.put("lquote", true);
		charCodes.put("rquote", true);
		charCodes.put("emdash", true);
		charCodes.put("endash", true);
		charCodes.put("ldblquote", true);
		charCodes.put("rdblquote", true);		
	}
	
	/**
	 * Uses the caller's rules and font maps. fp is set only when the rule for "fonttbl" is a
	 * FonttblParser, and stays null otherwise.
	 */
	public RTF2(String fileName,Rules rules, Hashtable<String, TransformMap> map, BufferedWriter out, String platform, String defaultFont)
	throws Exception
	{
		if (fileName != null)
		{
			rtf = IOAssistance.readEntireFile(fileName);
			file = new File(fileName);
			len = rtf.length();
		}
		this.out = out;
		this.map = map;
		this.rules = rules;
		this.platform = platform;
		this.defaultFont = defaultFont;
		// The caller's font table parser takes the Unicode font template.
		Parser p = (rules != null) ? rules.lookup("fonttbl") : null;
		if (p instanceof FonttblParser)
			fp = (FonttblParser) p;
		passThroughParser = new PassThroughParser();
	}

	/**
	 * Builds its own Rules: the font table and the font-selecting words f, af, deff, adeff and dn
	 * go to one FonttblParser, and the listed header groups are passed through. map starts empty
	 * and is filled by addMap, while out and defaultFont stay null until set.
	 */
	public RTF2(String fileName, String platform) throws Exception
	{
		super();
		if (fileName != null)
		{
			rtf = IOAssistance.readEntireFile(fileName);
			file = new File(fileName);
			len = rtf.length();
		}
		map = new Hashtable<String, TransformMap>();
		fp = new FonttblParser();
		PassThroughParser pt = new PassThroughParser();

		rules = new Rules();
		rules.add("fonttbl", fp);
		rules.add("stylesheet", pt);
		rules.add("colortbl", pt);
		rules.add("themedata", pt);
		rules.add("colorschememapping", pt);
		rules.add("latentstyles", pt);
		rules.add("datastyles", pt);
		rules.add("f", fp);
		rules.add("af", fp);
		rules.add("deff", fp);
		rules.add("adeff", fp);
		rules.add("dn", fp);
		this.platform = platform;
	}

	public void setUnicodeFontFormat(String unicodeFontTemplate)
	{
		fp.setUnicodeFontTemplate(unicodeFontTemplate);
	}
	
	/**
	 * Reads no file, so the text must be given with setRtf before parsing.
	 */
	public RTF2(String platform) throws Exception
	{
		this(null, platform);
	}

	/**
	 * parse looks fonts up by the lowercased font name, so a key with capitals is never found.
	 */
	public void addMap(String fontname, TransformMap tm)
	{
		map.put(fontname, tm);
	}

	/**
	 * Turning this on also stops parse from running its silent first pass.
	 */
	public void accumulateToEOL(boolean b)
	{
		accumulateToEOL = b;
	}

	public void setSkipNonStandard(boolean b)
	{
		skipNonStandard = b;
	}

	public void setLog(BufferedWriter log)
	{
		this.log = log;
	}

	// OUTPUT STREAM OPERATIONS
	public void setOutputFile(BufferedWriter out)
	{
		this.out = out;
	}

	/**
	 * Recomputes len, which every scanning method uses as its bound; file is left unchanged.
	 */
	public void setRtf(String rtf)
	{
		this.rtf = rtf;
		len = rtf.length();
	}
	
	public void setExtractionRaw(BufferedWriter extractionRaw)
	{
		this.extractionRaw = extractionRaw;
	}

	public void setExtractionProcessed(BufferedWriter extractionProcessed)
	{
		this.extractionProcessed = extractionProcessed;
	}

	public String getRTF()
	{
		return rtf;
	}

	public File getFile()
	{
		return file;
	}

	public BufferedWriter getOutput()
	{
		return out;
	}

	public int removeSymbols() throws Exception
	{
		return removeSymbols(0,new ParseState(),1);
	}
	
	/**
	 * Copies the group starting at n to the output, recursing into subgroups, and gives registered
	 * groups to their parsers, but writes text tokens through Token.dump without any font
	 * conversion. At each loop step n is at either a `{` or the start of token t. EOLs are copied,
	 * the next token is read, and the loop stops at the closing `}`. It returns the index after
	 * that brace and any following EOLs, and throws if the input ends first.
	 */
	public int removeSymbols(int n,ParseState ps,int level) throws Exception
	{
		int start = n;
		char ch = rtf.charAt(n++);
		if (ch != '{')
			throw new Exception("Must begin with {");
		n = skipEOLs(n);
		Token t = nextToken(n);

		Parser p = null;
		// A group whose first control word has a registered parser that accepts it, or that starts
		// with \* and has no parser while skipNonStandard is set, is handed over whole. The parser
		// returns the index past the group.
		if (t.controlWord != null)
		{
			p = rules.lookup(t.controlWord);
			if (p == null && t.nonStandard != null && skipNonStandard)
				p = passThroughParser;
			if ((p != null) && (p.canHandle(this, start)))
			{
				n = p.parse(this, start, ps);
				return writeEOLs(n);
			}
		}
		write(rtf.substring(start, n));
		// Every pushState here is matched by the popState after the closing brace, so ParseState
		// mirrors the group nesting.
		ps.pushState(t.controlWord);
		for (;;)
		{
			ch = rtf.charAt(n);
			if (ch == '{')
			{
				n = removeSymbols(n, ps,level+1);
			}
			else
			{
				t.dump(out);
				n = t.end;
			}
			n = writeEOLs(n);
			if (n >= len)
				throw new Exception("missing }");
			t = nextToken(n);
			if (rtf.charAt(n) == '}')
				break;
		}
		write("}");
		ps.popState();
		return writeEOLs(n + 1);
	}

	/**
	 * When converting without accumulation, runs the whole document once with out null to fill
	 * dependantText and the character counts, then again for real. Afterwards it prints the file
	 * name and every font marked used in FonttblParser.fonts.
	 */
	public int parse() throws Exception
	{
		if (rtf.charAt(0) != '{')
			throw new Exception(String.format("*****%s not an rtf file\n", file.getAbsolutePath()));
		if (convertToUnicode && !accumulateToEOL)
		{
			// first pass without output marks text that starts with a dependent character
			BufferedWriter saveOut = out;
			out = null;
			textNumber.clear();
			parse(0, new ParseState(),0);
			out = saveOut;
		}
		// Resets run numbering so the writing pass numbers runs as the first pass did. It also
		// drops any clearState flag the first pass left pending.
		textNumber.clear();
		clearStateSet = false;
		int n = parse(0, new ParseState(),0);
	
		if (file != null)
			System.out.println(getFile().getName());
		Enumeration<String> en = FonttblParser.fonts.keys();
		while (en.hasMoreElements())
		{
			FontInfo fi = FonttblParser.fonts.get(en.nextElement());
			if (fi.used)
				System.out.format("\t%s\n", fi.fontName);
		}
		return n;
		
	}

	/**
	 * Walks one group like removeSymbols but converts text. Control words go to their registered
	 * parser's handleToken or are recorded in ParseState. A text run whose font has a TransformMap
	 * is numbered per level and then either marked (first pass, out null) or transformed and
	 * written. Runs without a map are written as their original source.
	 */
	public int parse(int n, ParseState ps, int level) throws Exception
	{
		// Levels grow one at a time through recursion, so a size equal to level means this depth
		// is reached for the first time in this pass.
		if (textNumber.size() == level)
			textNumber.add(0);
		int start = n;
		char ch = rtf.charAt(n++);
		if (ch != '{')
			throw new Exception("Must begin with {");
		n = skipEOLs(n);
		Token t = nextToken(n);

		Parser p = null;
		if (t.controlWord != null)
		{
			// A `{\*\clearState N}` group is read as a directive: value "1" forces state clearing
			// for the next converted run, and any other value keeps state. Nothing is written here
			// for the group.
			if (t.controlWord.equals("clearState") && t.nonStandard != null)
			{
				clearStateSet = true;
				clearState = t.value.equals("1");
				return PassThroughParser.skipGroup(rtf, n);
			}
			p = rules.lookup(t.controlWord);
			if (p == null && t.nonStandard != null && skipNonStandard)
				p = passThroughParser;
			if ((p != null) && (p.canHandle(this, start)))
			{
				n = p.parse(this, start, ps);
				return writeEOLs(n);
			}
		}
		write(rtf.substring(start, n));
		ps.pushState(t.controlWord);
		for (;;)
		{
			if (out != null)
			{
				debug++;
				if (debug == -1)
					doDump = true;
			}
			ch = rtf.charAt(n);
			if (ch == '{')
			{
				n = parse(n, ps,level+1);
			}
			else
			{
				// The font comes from the innermost state in the order _font, _afont,
				// _defaultFont. If none is set, the map lookup falls back to the defaultFont
				// field.
				String fontName = ps.get("_font");
				if (fontName == null)
					fontName = ps.get("_afont");
				if(fontName == null)
					fontName = ps.get("_defaultFont");
				TransformMap tm = null;
				if (fontName != null)
					tm = map.get(fontName.toLowerCase());
				else if (defaultFont != null)
					tm = map.get(defaultFont.toLowerCase());
				if (t.controlWord != null)
				{
					p = rules.lookup(t.controlWord);
					if (p != null)
					{
						p.handleToken(t, ps);
					}
					else
					{
						ps.addControlWord(t.controlWord, t.value);
					}
					// In accumulation mode any control word except `\f` flushes the buffered text,
					// so a font change alone does not split a run. A `\par` adds its newline after
					// the flush, which means the newline opens the next buffer.
					if (accumulateToEOL)
					{
						if (!t.controlWord.equals("f"))
						{
							dumpAccumulationBuffer(tm,ps);
						}
						if (t.controlWord.equals("par"))
						{
							accumulationBufferRaw.append("\n");
							accumulationBufferSLP1.append("\n");
						}
					}
					t.dump(out);
				}
				else if (t.value.length() > 0)
				{
					if (doDump)
					{
						String ds = tm.dumpText(t.value);
						BufferedWriter bw = IOAssistance.openWriter("doDump.txt");
						bw.write(ds);
						bw.close();
						doDump = false;
					}
					// tm already came from defaultFont above, so this only gives the frequency
					// count a font name.
					if (fontName == null && defaultFont != null)
						fontName = defaultFont;
					
					if (fontName != null)
					{
						if (tm != null)
						{
							// Only runs with a map are numbered; both passes number them
							// identically, so (level, tn) names the same run in each.
							int tn = textNumber.get(level)+1;
							textNumber.set(level, tn);
							if (out == null)
							{
								// to support character conversion changes, some of
								// the text may need to be held back so the first
								// character can be interpreted leading to a font
								// change.
								checkFirstCharacter(tm, t.value, level,tn);
								computeCharFrequencies(fontName, t.value);
							}
							else
							{
								if (convertToUnicode)
									outputText(tm, ps, fontName, t,level,tn);
								else
									write(t.actual);
							}
						}
						else
							write(t.actual);
					}
					else
					{
						write(t.actual);
					}
				}
				n = t.end;
			}
			n = writeEOLs(n);
			if (n >= len)
				throw new Exception("missing }");
			t = nextToken(n);
			if (rtf.charAt(n) == '}')
				break;
		}
		write("}");
		ps.popState();
		return writeEOLs(n + 1);
	}

	/**
	 * Marks the run when its first character is dependent. For example, font "V" at level 2, run 5
	 * gives the key "V.2.5". The caller passes only non-empty text.
	 */
	private void checkFirstCharacter(TransformMap tm, String text,int level,int tn)
	throws Exception
	{
		if (tm.isDependantCharacter(text.charAt(0)))
		{
			dependantText.put(String.format("%s.%d.%d",tm.getVirtualFontname(),level,tn), true);
		}
	}

	private void outputText(TransformMap tm, ParseState ps, String fontName, Token t,int level,int tn)
	throws Exception
	{
		if (out != null)
		{
			if (tm != null)
			{
				if (accumulateToEOL)
					outputTextAccumulate(tm, fontName, t);
				else
					outputTextByFont(tm, ps, fontName, t,level,tn);
			}
			else
				write(t.actual);
		}
	}

	/**
	 * Does nothing unless a map is known and raw text is buffered; otherwise both buffers are kept
	 * for the next flush. It calls transformString twice, first with an empty string and the SLP1
	 * buffer as target after clear state is set, then on the buffer's full text with mode 1. The
	 * result is written through createUnicode, and the raw text goes to extractionRaw ending in a
	 * newline.
	 */
	private void dumpAccumulationBuffer(TransformMap tm, ParseState ps) throws Exception
	{
		if (tm != null && accumulationBufferRaw.length() > 0)
		{
			tm.setClearState(true);
			WebServices.transformString("",tm, 0, accumulationBufferSLP1);
			String unitext = WebServices.transformString(accumulationBufferSLP1.toString(), tm,1,null);
			out.write(createUnicode(unitext, ps));
			if (extractionRaw != null)
			{
				String s1 = accumulationBufferRaw.toString();
				extractionRaw.write(s1);
				if (!s1.endsWith("\n"))
					extractionRaw.write("\n");
			}
			accumulationBufferRaw.setLength(0);
			accumulationBufferSLP1.setLength(0);
		}
	}

	/**
	 * A pending clearState directive wins once. Otherwise state is cleared unless the next run at
	 * this level in the same virtual font was marked in the first pass. For example, if run 4 at
	 * level 2 is marked "V.2.4", run 3 is transformed with clear state false so the two can
	 * combine.
	 */
	private void outputTextByFont(TransformMap tm, ParseState ps, String fontName, Token t,int level,int tn)
	throws Exception
	{
		computeCharFrequencies(fontName, t.value);
		boolean _clearState = true;
		if(clearStateSet)
		{
			clearStateSet = false;
			_clearState = clearState;
		}
		else
			_clearState = dependantText.get(String.format("%s.%d.%d",tm.getVirtualFontname(),level,tn+1)) == null;
		tm.setClearState(_clearState);
		String unitext = WebServices.transformString(t.value, tm);
		out.write(createUnicode(unitext, ps));
		doExtractions(fontName,t.value,_clearState);
	}
	
	/**
	 * Output is deferred: the raw buffer gets the run's text, or the literal "k" when the
	 * font$text key is an overridden character. The SLP1 buffer gets the transform of the run with
	 * state kept, and dumpAccumulationBuffer writes it out later.
	 */
	private void outputTextAccumulate(TransformMap tm, String fontName, Token t)
			throws Exception
	{
		computeCharFrequencies(fontName, t.value);
		String key = String.format("%s$%s", fontName, t.value);
		if (!tm.isOverriddenCharacter(key))
			accumulationBufferRaw.append(t.value);
		else
			accumulationBufferRaw.append("k");
		tm.setClearState(false);
		WebServices.transformString(t.value, tm,0,accumulationBufferSLP1); //clearState is false and we're collecting the results  in the string buffer
	}

	private String createUnicode(String text, ParseState ps)
	throws Exception
	{
		StringBuilder sb = new StringBuilder();
		
		String unicodeFontPrefix = ps.get("_unicodeFontPrefix");
		if(unicodeFontPrefix == null)
			throw new Exception("Why is unicodeFontPrefix null?");
		sb.append(unicodeFontPrefix);
		
		int textlen = text.length();
		String uc = ps.get("uc");
		if(uc == null)
			uc = "1";
		for (int i = 0; i < textlen; i++)
		{
			char ch = text.charAt(i);
			if(ch < 128)
			{
				if(ch == '{')
					sb.append("\\'7b");
				else if(ch == '}')
					sb.append("\\'7d");
				else
					sb.append(ch);
			}
			else
			{	
				sb.append(TextFormatter.charToSlashUDecimal(ch));
				if(uc != null && uc.equals("1"))
					sb.append("\\'3F");
			}
		}
		return sb.toString();
	}

	/**
	 * Writing is a no-op while out is null, which is how the first pass and getUsedFonts stay
	 * silent.
	 */
	public void write(String s) throws Exception
	{
		if (out != null)
			out.write(s);
	}

	public void write(char ch) throws Exception
	{
		if (out != null)
			out.write(ch);
	}

	/**
	 * Copies the run of CR/LF at n to the output and returns the index after it.
	 */
	public int writeEOLs(int n) throws Exception
	{
		int start = n;
		n = skipEOLs(n);
		if (out != null)
			if (start != n)
				out.write(rtf.substring(start, n));
		return n;
	}

	public int skipEOLs(int n) throws Exception
	{
		for (;n < len;n++)
		{
			char ch = rtf.charAt(n);
			if (ch != '\r' && ch != '\n')
				break;
		}
		return n;
	}

	/**
	 * Returns a space past the end, so lookahead never throws. A space is neither a letter nor a
	 * digit, so the scanning loops stop on it.
	 */
	private char getChar(int n)
	{
		if (n >= len)
			return ' ';
		return rtf.charAt(n);
	}

	/**
	 * Reads one token at start. It may be a control word, with an optional `\*` prefix kept in
	 * nonStandard, an optional signed number, and one delimiting whitespace consumed. It may be a
	 * control symbol `\~`, `\-` or `\_`. Or it may be a text run up to the next brace or control
	 * word, whose value holds decoded characters and whose actual holds the source. Example:
	 * `ab\'e9c\par` gives value "ab", char 0xE9, "c", actual `ab\'e9c`, and ends at the backslash
	 * of `\par`.
	 */
	public Token nextToken(int start)
	throws Exception
	{
		Token returnToken = null;
		StringBuffer sb = new StringBuffer();
		StringBuffer sbActual = new StringBuffer();
		String whiteSpaceRemoved = null;
		int end = start;
		int beginValue = start;
		String controlWord = null;
		String value = null;
		String nonStandard = null;
		char ch;
		int inc = 1;
		if (getChar(start) == '\\')
		{
			end = skipEOLs(start + 1);
			if (getChar(end) == '*')
			{
				// For `\*\clearState`, end is past `*` plus EOLs plus the next backslash, so
				// nonStandard is `\*` and inc makes the word start after `\*\`.
				end = skipEOLs(end + 1) + 1;
				nonStandard = rtf.substring(start, end - 1);
			}
			inc = end - start;
			if (Character.isLetter(getChar(end)))
			{
				for (;end < len;end++)
				{
					ch = getChar(end);
					if (!Character.isLetter(ch))
						break;
				}
				controlWord = rtf.substring(start + inc, end);
				// Words in charCodes reset the token to a text run, and the text loop below
				// decodes them through resolveEntity.
				if (charCodes.get(controlWord) == null)
				{
					// A space right after the letters is the word's delimiter and is consumed, and
					// then no numeric parameter is read.
					if ((end < len) && (getChar(end) == ' '))
					{
						whiteSpaceRemoved = " ";
						end++;
					}
				}
				else
				{
					end = start;
					controlWord = null;
				}
			}
			else if (isSpecialCharacter(getChar(end)))
			{
				end++;
				controlWord = rtf.substring(start + inc, end);
			}
			else
				end = start;
			beginValue = end;
		}
		if (whiteSpaceRemoved == null)
		{
			if (controlWord != null)
			{
				// A minus is accepted only as the first char and only before a digit. Example:
				// `\li-120 ` gives value "-120" and consumes the space.
				int cnt = 0;
				for (;end < len;)
				{
					ch = getChar(end);
					if (cnt == 0 && ch == '-' && Character.isDigit(getChar(end + 1)))
					{
						end++;
					}
					else if (Character.isDigit(ch))
					{
						end++;
					}
					else
						break;
					cnt++;
				}
				if (beginValue != end)
				{
					value = rtf.substring(beginValue, end);
					ch = getChar(end);
					if (controlWord != null && Character.isWhitespace(ch))
					{
						whiteSpaceRemoved = new String(new char[] { ch });
						end++;
					}
				}
				returnToken = new Token(controlWord, value, value, start, end, whiteSpaceRemoved, nonStandard);
			}
			else
			{
				for (;;)
				{
					int temp = end;
					end = skipEOLs(end);
					if (temp != end)
						sbActual.append(rtf.substring(temp, end));
					char ch1 = getChar(end);
					char ch2 = getChar(end + 1);
					if (ch1 == '\\')
					{
						// `\'hh` copies all four chars to actual and one decoded byte to value;
						// makeHex throws on a non-hex digit.
						if (ch2 == '\'')
						{
							sbActual.append(getChar(end));
							sbActual.append(getChar(end + 1));
							end += 2;
							ch1 = getChar(end);
							ch2 = getChar(end + 1);
							sbActual.append(getChar(end));
							sbActual.append(getChar(end + 1));
							end += 2;
							sb.append(makeHex(ch1, ch2));
							continue;
						}
						else if (!isSpecialCharacter(ch2))
						{
							if (Character.isLetter(ch2))
							{
								Token tt = resolveEntity(end);
								if (tt != null)
								{
									if (tt.value.charAt(0) != 0xffff)
									{
										sb.append(tt.value);
										sbActual.append(tt.actual);
									}
									end = tt.end;
									continue;
								}
							}
							else
							{
								sb.append(ch2);
								sbActual.append(ch1);
								sbActual.append(ch2);
								end += 2;
								continue;
							}
						}

					}
					else if ((end < len) && (ch1 != '{') && (ch1 != '}'))
					{
						if ((ch1 != '\r') && (ch1 != '\n'))
							sb.append(ch1);
						sbActual.append(ch1);
						end++;
						continue;
					}
					// Reached at a brace, at the end of input, or at a backslash that starts a
					// control word or symbol.
					returnToken = new Token(null, sb.toString(), sbActual.toString(), start, end, whiteSpaceRemoved, nonStandard);
					break;
				}
			}
		}
		else
			returnToken = new Token(controlWord, null, null, start, end, whiteSpaceRemoved, nonStandard);
		return returnToken;
	}

	private boolean isSpecialCharacter(char ch)
	{
		return (ch == '~') || (ch == '-') || (ch == '_');
	}

	Token resolveEntity(int n)
	{
		String entity = null;
		int start = n;
		int end = start+1;
		char ch = 0;
		for (;;)
		{
			ch = getChar(end);
			if (!Character.isLetter(ch))
				break;
			end++;
		}
		if (end == start+1)
			return null;
		entity = rtf.substring(start + 1, end);
		if (entity.equals("u"))
		{
			for (;;)
			{
				ch = getChar(end);
				// RTF writes characters above 32767 as negative numbers, such as -3913.
				if (Character.isDigit(ch) || (ch == '-' && end == start + 2))
				{
					end++;
					continue;
				}
				break;
			}
			if (end != len && getChar(end) == ' ')
				end++;
			String actual = rtf.substring(start, end);
			char temp[] =
			{ (char) Integer.parseInt(rtf.substring(start + 2, end).trim()) };
			if (ignoreUnicodeCharacters)
				temp[0] = 0xffff;
			return new Token(null, new String(temp), actual, start, end, null, null);
		}
		// One whitespace after a named entity is its delimiter and belongs to the entity's source
		// text.
		if (Character.isWhitespace(ch))
			end++;
		// Each quote, dash and bullet word maps to its byte in the 8-bit character set of the
		// given platform; any other word gives 0 and so null.
		if (platform.equals("mac"))
		{
			if (entity.equals("lquote"))
				ch = (char) 0xd4;
			else if (entity.equals("rquote"))
				ch = (char) 0xd5;
			else if (entity.equals("bullet"))
				ch = (char) 0xa5;
			else if (entity.equals("endash"))
				ch = (char) 0xd0;
			else if (entity.equals("emdash"))
				ch = (char) 0xd1;
			else if (entity.equals("ldblquote"))
				ch = (char) 0xd2;
			else if (entity.equals("rdblquote"))
				ch = (char) 0xd3;
			else
				ch = 0;
		}
		else if (platform.equals("windows"))
		{
			if (entity.equals("lquote"))
				ch = (char) 0x91;
			else if (entity.equals("rquote"))
				ch = (char) 0x92;
			else if (entity.equals("bullet"))
				ch = (char) 0x95;
			else if (entity.equals("endash"))
				ch = (char) 0x96;
			else if (entity.equals("emdash"))
				ch = (char) 0x97;
			else if (entity.equals("ldblquote"))
				ch = (char) 0x93;
			else if (entity.equals("rdblquote"))
				ch = (char) 0x94;
			else
				ch = 0;
		}
		if (ch == 0)
			return null;
		String actual = rtf.substring(start, end);
		return new Token(null, new String(new char[] { ch }), actual, start, end, null, null);
	}

	/**
	 * Example: 'e' and '9' give 14 * 16 + 9 = 233.
	 */
	private char makeHex(char ch1, char ch2) throws Exception
	{
		if (hexDigit[ch1] == -1 || hexDigit[ch2] == -1)
		{
			throw new Exception(String.format("Unexpected hex: %c%c", ch1, ch2));
		}
		return (char) (hexDigit[ch1] * 16 + hexDigit[ch2]);
	}

	public void close() throws Exception
	{
		if (out != null)
			out.close();
		if (log != null)
			log.close();
		if (extractionRaw != null)
			extractionRaw.close();
		if (extractionProcessed != null)
			extractionProcessed.close();
	}
	
	/**
	 * Adds one to the count for each character of s under fontName, creating the font's table on
	 * first use.
	 */
	private void computeCharFrequencies(String fontName, String s)
	{
		Hashtable<String, Integer> h = usedChars.get(fontName);
		if (h == null)
		{
			h = new Hashtable<String, Integer>();
			usedChars.put(fontName, h);
		}
		int numchars = s.length();
		for (int i = 0; i < numchars; i++)
		{
			String key = TextFormatter.charToSlashU(s.charAt(i));
			Integer cnt = h.get(key);
			if (cnt == null)
				h.put(key, 1);
			else
			{
				cnt = cnt + 1;
				h.put(key, cnt);
			}
		}
	}

	/**
	 * Only for one fixed, lowercase font name. A space follows each run after which state was
	 * cleared, so a run that combines with the next stays joined to it.
	 */
	private void doExtractions(String fontName, String text,boolean clearState)
	throws Exception
	{
		if (text.length() > 0)
		{
			if (fontName.equals("madhushree") && extractionRaw != null)
			{
				extractionRaw.write(text);
				if(clearState)
					extractionRaw.write(" ");
			}
		}
	}

	/**
	 * Walks the document without output, so fonts get marked through their parsers, then lists the
	 * used entries of FonttblParser.fonts. It leaves skipNonStandard true and out null on this
	 * instance, so later writes go nowhere until setOutputFile is called again.
	 */
	public ArrayList<String> getUsedFonts() throws Exception
	{
		ArrayList<String> a = new ArrayList<String>();
		skipNonStandard = true;
		out = null;
		if (rtf.charAt(0) != '{')
			throw new Exception(String.format("*****%s not an rtf file\n", file.getAbsolutePath()));
		_getUsedFonts(0, new ParseState(),0);
	
		Enumeration<String> en = FonttblParser.fonts.keys();
		while (en.hasMoreElements())
		{
			FontInfo fi = FonttblParser.fonts.get(en.nextElement());
			if (fi.used)
				a.add(fi.fontName);
		}
		return a;
	}

	/**
	 * Same group walk as parse but writes nothing. Only control words with a registered parser are
	 * acted on; text and other words are skipped.
	 */
	private int _getUsedFonts(int n, ParseState ps, int level) throws Exception
	{
		int start = n;
		char ch = rtf.charAt(n++);
		if (ch != '{')
			throw new Exception("Must begin with {");
		n = skipEOLs(n);
		Token t = nextToken(n);

		Parser p = null;
		if (t.controlWord != null)
		{
			p = rules.lookup(t.controlWord);
			if (p == null && t.nonStandard != null && skipNonStandard)
				p = passThroughParser;
			if ((p != null) && (p.canHandle(this, start)))
			{
				n = p.parse(this, start, ps);
				return writeEOLs(n);
			}
		}
		ps.pushState(t.controlWord);
		for (;;)
		{
			ch = rtf.charAt(n);
			if (ch == '{')
				n = _getUsedFonts(n, ps,level+1);
			else
			{
				if (t.controlWord != null)
				{
					p = rules.lookup(t.controlWord);
					if (p != null)
					{
						p.handleToken(t, ps);
					}
				}
				n = t.end;
			}
			n = writeEOLs(n);
			if (n >= len)
				throw new Exception("missing }");
			t = nextToken(n);
			if (rtf.charAt(n) == '}')
				break;
		}
		ps.popState();
		return writeEOLs(n + 1);
	}

	/**
	 * Writes fontDisplay.rtf with a one-font table and 256 rows, each showing a code and the
	 * `\'hh` byte in that font. The first loop pads the hex to two digits, so i = 10 gives `\'0a`.
	 */
	public static void createRTFTable(String fontName)
	throws Exception
	{
		String header =
		"{\\rtf1\\adeflang1103\\ansi\\ansicpg1252\\uc1{\\fonttbl{\\f1\\fbidi \\froman\\fcharset2\\fprq2 %s;}}\n";
		BufferedWriter bw = IOAssistance.openWriter("fontDisplay.rtf");
		bw.write(String.format(header, fontName));
		String row =
		"{\\lrtch \\af1 \\i0 %d\\cell    %s\\cell }\\pard\\plain \\ltrpar\\ql \\li0\\ri0\\sa200\\sl276\\slmult1\\widctlpar\\intbl\\wrapdefault\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\rtlch\\fcs1 \\af\\afs20\\alang1103 \\ltrch\\fcs0 \\f1\\fs22\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033 {\\rtlch\\fcs1 \\af1 \\ltrch\\fcs0 \\insrsid9728254 \\trowd \\irow0\\irowband0\\ltrrow\\ts15\\trgaph108\\trleft-108\\trbrdrt\\brdrs\\brdrw10\\brdrcf17 \\trbrdrl\\brdrs\\brdrw10\\brdrcf17 \\trbrdrb\\brdrs\\brdrw10\\brdrcf17 \\trbrdrr\\brdrs\\brdrw10\\brdrcf17 \\trbrdrh\\brdrs\\brdrw10\\brdrcf17 \\trbrdrv\\brdrs\\brdrw10\\brdrcf17 \\trftsWidth1\\trftsWidthB3\\trautofit1\\trpaddl108\\trpaddr108\\trpaddfl3\\trpaddft3\\trpaddfb3\\trpaddfr3\\tblrsid9728254\\tbllkhdrrows\\tbllkhdrcols\\tbllknocolband\\tblind0\\tblindtype3 \\clvertalt\\clbrdrt\\brdrs\\brdrw10\\brdrcf17 \\clbrdrl\\brdrs\\brdrw10\\brdrcf17 \\clbrdrb\\brdrs\\brdrw10\\brdrcf17 \\clbrdrr\\brdrs\\brdrw10\\brdrcf17 \\cltxlrtb\\clftsWidth3\\clwWidth4788\\clshdrawnil \\cellx4680\\clvertalt\\clbrdrt\\brdrs\\brdrw10\\brdrcf17 \\clbrdrl\\brdrs\\brdrw10\\brdrcf17 \\clbrdrb\\brdrs\\brdrw10\\brdrcf17 \\clbrdrr\\brdrs\\brdrw10\\brdrcf17 \\cltxlrtb\\clftsWidth3\\clwWidth4788\\clshdrawnil \\cellx9468\\row \\ltrrow}\\pard\\plain \\ltrpar\\ql \\li0\\ri0\\widctlpar\\intbl\\wrapdefault\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\yts15 \\rtlch\\fcs1 \\af1\\afs20\\alang1103 \\ltrch\\fcs0 \\f1\\fs22\\lang1033\\langfe1033\\cgrid\\langnp1033\\langfenp1033\n";
		for (int i = 0; i < 16; i++)
		{
			bw.write(String.format(row, i, "\\'0" + Integer.toHexString(i)));
		}
		for (int i = 16; i < 256; i++)
		{
			bw.write(String.format(row, i, "\\'" + Integer.toHexString(i)));
		}
		bw.write("}");
		bw.close();
	}
	
	/**
	 * Writes allchars.txt through RawEncoder with one line per code from 16 to 255: decimal, hex,
	 * then the char itself.
	 */
	public static void createTextTable()
	throws Exception
	{
		BufferedWriter bw = IOAssistance.openWriter("allchars.txt",new RawEncoder());
		for (int i = 16; i < 256; i++)
		{
			bw.write(String.format("%d\t%s\t%c\n", i,TextFormatter.toHexString(i), (char)i));
		}
		bw.close();
	}
	
}

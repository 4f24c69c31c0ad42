/*
 * Tests RTF2, which copies an RTF document and turns runs set in the Madhushree legacy font into
 * Unicode escapes. open() writes the RTF as ISO-8859-1 bytes to a temporary file and builds an
 * RTF2 for the windows platform with the legacy->deva map under madhushree. When an output name is
 * given, it also points output at that file through a RawEncoder. Tests then call parse or
 * removeSymbols, call close, and read the file back. Other tests read single tokens with
 * nextToken, skip groups, list used fonts, write font tables, and reject unbalanced braces.
 */
package org.torneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torneren.webservice.TransformMap;

public class RTF2Test {
	/**
	 * Tests drop the last brace of this table with substring so the expected output can add
	 * UNICODE_FONT inside it, where RTF2 inserts its own font entry.
	 */
	private static final String FONTS = "{\\fonttbl{\\f0\\froman Times New Roman;}{\\f1\\fnil Madhushree;}}";
	private static final String UNICODE_FONT = "{\\f2\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204}Arial Unicode MS;}";
	/**
	 * Expected output has this switch to font f2 at the start of each converted Madhushree run.
	 */
	private static final String PREFIX = "\\loch\\f2 \\hich\\f2 ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();

	private RTF2 open(String rtf, String output) throws Exception {
		File in = folder.newFile();
		FileOutputStream fos = new FileOutputStream(in);
		// ISO-8859-1 turns each char into one byte, so the \'xx escapes and 8-bit glyphs reach
		// RTF2 unchanged.
		fos.write(rtf.getBytes("ISO-8859-1"));
		fos.close();
		RTF2 rtf2 = new RTF2(in.getPath(), "windows");
		rtf2.addMap("madhushree", new TransformMap("*:legacy->deva", new ResourceInputStream(), fsmh));
		if (output != null) {
			rtf2.setOutputFile(IOAssistance.openWriter(new File(folder.getRoot(), output).getPath(), new RawEncoder()));
		}
		return rtf2;
	}

	private String read(String name) throws Exception {
		return IOAssistance.readEntireFile(new File(folder.getRoot(), name).getPath());
	}

	@Test
	public void convertsLegacyFontTextToUnicode() throws Exception {
		// head leaves out the font table's closing brace, and the input adds it back, so the
		// expected text can insert UNICODE_FONT before that brace.
		String head = "{\\rtf1\\ansi\\deff0" + FONTS.substring(0, FONTS.length() - 1);
		RTF2 rtf = open(head + "}\r\n{\\f0 Latin \\b bold\\b0}\\par\r\n{\\f1 kAe \\'c1k}{\\f1 k}{\\f1\\b A}\\par\r\n"
				+ "{\\*\\clearState0}{\\f1 k}{\\f1 m}}", "out.rtf");
		rtf.parse();
		rtf.close();
		assertEquals(head + UNICODE_FONT + "}\r\n{\\f0 Latin \\b bold\\b0}\\par\r\n"
				+ "{\\f1 " + PREFIX + "\\u2325\\'3F\\u2379\\'3F \\u2309\\'3F\\u2325\\'3F}{\\f1 " + PREFIX + "}{\\f1\\b " + PREFIX
				+ "\\u2325\\'3F\\u2366\\'3F}\\par\r\n{\\f1 " + PREFIX + "}{\\f1 " + PREFIX + "\\u2325\\'3F\\u2350\\'3F}}", read("out.rtf"));
	}

	@Test
	public void clearStateGroupActsOnlyOnTheRunAfterIt() throws Exception {
		// Before clearState0, each k and m run is written out in full, one escape each; after it,
		// k is held and joins the A in the next run.
		RTF2 rtf = open("{\\rtf1" + FONTS + "{\\f1 k}{\\f1 m}{\\*\\clearState0}{\\f1 k}{\\f1 A}}", "out.rtf");
		rtf.parse();
		rtf.close();
		assertEquals("{\\rtf1" + FONTS.substring(0, FONTS.length() - 1) + UNICODE_FONT + "}{\\f1 " + PREFIX + "\\u2325\\'3F}{\\f1 "
				+ PREFIX + "\\u2350\\'3F}{\\f1 " + PREFIX + "}{\\f1 " + PREFIX + "\\u2325\\'3F\\u2366\\'3F}}", read("out.rtf"));
	}

	@Test
	public void accumulatesTextToEachControlWord() throws Exception {
		RTF2 rtf = open("{\\rtf1" + FONTS + "{\\f1 kA\\f1 e\\par X\\par }}", "out.rtf");
		// With accumulation on, kA and e across the inner \f1 form one syllable, which is written
		// before \par.
		rtf.accumulateToEOL(true);
		rtf.setExtractionRaw(IOAssistance.openWriter(new File(folder.getRoot(), "raw.txt").getPath()));
		rtf.parse();
		rtf.close();
		assertEquals("{\\rtf1" + FONTS.substring(0, FONTS.length() - 1) + UNICODE_FONT + "}{\\f1 \\f1 " + PREFIX
				+ "\\u2325\\'3F\\u2379\\'3F\\par " + PREFIX + "\n\\u2325\\'3F\\u2381\\'3F\\u2359\\'3F\\par }}", read("out.rtf"));
		// the overridden ligature goes to the raw text as k
		assertEquals("kAe\n\nk\n", read("raw.txt"));
	}

	@Test
	public void listsTheUsedFonts() throws Exception {
		RTF2 rtf = open("{\\rtf1\\deff0" + FONTS + "{\\f1 k}{\\f0 Latin}}", null);
		// Fonts come back lowercased, in this order, without calling parse; in the second case f0
		// is only the \deff default and no run uses it, so it is not listed.
		assertEquals(Arrays.asList("madhushree", "times new roman"), rtf.getUsedFonts());
		rtf = open("{\\rtf1\\deff0" + FONTS + "{\\f1 k}}", null);
		assertEquals(Arrays.asList("madhushree"), rtf.getUsedFonts());
	}

	@Test
	public void removeSymbolsCopiesTheDocument() throws Exception {
		String body = "\r\n{\\f1 kA}{\\*\\generator x;}{\\f0 Latin \\'e9\\b0}\\par}";
		RTF2 rtf = open("{\\rtf1" + FONTS + body, "out.rtf");
		rtf.removeSymbols();
		rtf.close();
		// The only change is the added UNICODE_FONT entry; the Madhushree bytes, the \*\generator
		// group and \'e9 are copied unchanged.
		assertEquals("{\\rtf1" + FONTS.substring(0, FONTS.length() - 1) + UNICODE_FONT + "}" + body, read("out.rtf"));
	}

	@Test
	public void writesTheFontTables() throws Exception {
		// Both table writers create their files in the working directory, not in the temporary
		// folder.
		RTF2.createRTFTable("Madhushree");
		String table = IOAssistance.readEntireFile("fontDisplay.rtf");
		assertTrue(table.startsWith("{\\rtf1\\adeflang1103\\ansi\\ansicpg1252\\uc1{\\fonttbl{\\f1\\fbidi \\froman\\fcharset2\\fprq2 Madhushree;}}\n"));
		assertTrue(table.contains(" 10\\cell    \\'0a\\cell }"));
		assertTrue(table.contains(" 255\\cell    \\'ff\\cell }"));
		assertEquals(258, table.split("\n").length);
		RTF2.createTextTable();
		String[] lines = IOAssistance.readEntireFile("allchars.txt").split("\n");
		assertEquals(240, lines.length);
		assertEquals("65\t41\tA", lines[65 - 16]);
		assertEquals("233\tE9\t\u00e9", lines[233 - 16]);
	}

	/**
	 * This RTF2 has no input file; it reads from the string set by setRtf, starting at offset 0.
	 */
	private Token token(String rtf, String platform) throws Exception {
		RTF2 rtf2 = new RTF2(platform);
		rtf2.setRtf(rtf);
		return rtf2.nextToken(0);
	}

	@Test
	public void readsTokens() throws Exception {
		// The space after -5 ends the control word and is stored in whiteSpaceRemoved, so end is
		// 6, just past that space.
		Token t = token("\\li-5 x", "windows");
		assertEquals("li", t.controlWord);
		assertEquals("-5", t.value);
		assertEquals(" ", t.whiteSpaceRemoved);
		assertEquals(6, t.end);
		t = token("\\b x", "windows");
		assertEquals("b", t.controlWord);
		assertNull(t.value);
		assertEquals(3, t.end);
		// The \* prefix is kept apart in nonStandard, and the word and its digits are split into
		// controlWord and value.
		t = token("\\*\\clearState1}", "windows");
		assertEquals("\\*", t.nonStandard);
		assertEquals("clearState", t.controlWord);
		assertEquals("1", t.value);
		t = token("\\~x", "windows");
		assertEquals("~", t.controlWord);
		// A text token decodes \'e9 and \{ in value, keeps the source in actual, and stops at the
		// unescaped }.
		t = token("a\\'e9\\{b}", "windows");
		assertNull(t.controlWord);
		assertEquals("a\u00e9{b", t.value);
		assertEquals("a\\'e9\\{b", t.actual);
		// \lquote depends on the platform given to RTF2: windows and mac give different
		// characters.
		assertEquals("\u0091x", token("\\lquote x}", "windows").value);
		assertEquals("\u00d4x", token("\\lquote x}", "mac").value);
		t = token("a\\u2325 b}", "windows");
		assertEquals("ab", t.value);
		assertEquals("ab", t.actual);
		assertEquals("ab", token("a\\u-3913 b}", "windows").value);
	}

	@Test
	public void skipGroupPassesEscapedBraces() throws Exception {
		String s = "{a\\}{b\\{}c\\\\}d";
		// Starting after the opening brace, \} and \{ do not count, {b\{} nests, and \\ lets the
		// following brace close the group at index 12, so the result is 13, the index of d.
		assertEquals(s.length() - 1, PassThroughParser.skipGroup(s, 1));
	}

	@Test
	public void defaultFontBeforeTheTableIsResolved() throws Exception {
		// \deff1 comes before the font table, yet the ungrouped kA is still converted as
		// Madhushree text.
		RTF2 rtf = open("{\\rtf1\\deff1" + FONTS + "kA}", "out.rtf");
		rtf.parse();
		rtf.close();
		assertTrue(read("out.rtf").endsWith(UNICODE_FONT + "}" + PREFIX + "\\u2325\\'3F\\u2366\\'3F}"));
	}

	@Test(timeout = 10000)
	public void unbalancedBracesAreAnError() throws Exception {
		// Both a missing final brace and text after the last group must throw "missing }"; the
		// timeout fails the test if parse never returns.
		for (String end : new String[] {"{\\f1 k}", "{\\f1 k} text"}) {
			RTF2 rtf = open("{\\rtf1" + FONTS + end, "out.rtf");
			try {
				rtf.parse();
				fail();
			} catch (Exception ex) {
				assertEquals("missing }", ex.getMessage());
			}
		}
	}
}

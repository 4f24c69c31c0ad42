/*
 * Tests FileManagerV2 against a fresh copy of the example data in a temporary folder. Before each
 * test, config.xml and texts/gita.roman are copied in, along with empty texts, pages and wordlists
 * directories. Each test builds its manager through open(), which on its own already writes
 * pages/gita.index. The tests then check the files written or the strings returned: encodings,
 * pages, the zip script, the check report, the word list and its pages, verse search and word list
 * transforms. Some tests first rewrite config.xml or the text to reach a case.
 */
package org.torneren.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.torneren.ResourceInputStream;
import org.torneren.XML;

public class FileManagerV2Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;

	@Before
	public void copyData() throws Exception {
		// basedir comes from the build when it is set, else the current directory; the example
		// data sits one level up, beside the module.
		File data = new File(System.getProperty("basedir", "."), "../example/data");
		// TemporaryFolder gives each test its own root, so files written by one test never reach
		// another.
		dir = folder.getRoot();
		new File(dir, "texts").mkdir();
		new File(dir, "pages").mkdir();
		new File(dir, "wordlists").mkdir();
		Files.copy(new File(data, "config.xml").toPath(), new File(dir, "config.xml").toPath());
		Files.copy(new File(data, "texts/gita.roman").toPath(), new File(dir, "texts/gita.roman").toPath());
	}

	private FileManagerV2 open() throws Exception {
		return new FileManagerV2(dir.getPath(), new File(dir, "config.xml").getPath(), new ResourceInputStream(), true, "gita");
	}

	private String read(String name) throws Exception {
		// Files are read as UTF-8 because the deva outputs hold Devanagari.
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void writesTheGeometryScript() throws Exception {
		open();
		// Nothing but the constructor runs before the index is read, so the constructor alone
		// writes it.
		assertEquals("\n[{book: '1',\nchapters:\n[\n{\nchapter: 1,\nnumVerses: 3\n}\n]\n}\n];", read("pages/gita.index"));
	}

	@Test
	public void listsTheTexts() throws Exception {
		assertEquals(Arrays.asList("gita"), open().getTextNames());
	}

	@Test
	public void updatesTheEncodingsAndPages() throws Exception {
		// A line that matches no verse pattern is appended before updating, so the asserts below
		// must hold with it in the text.
		write("texts/gita.roman", read("texts/gita.roman") + "not a verse\n");
		open().updateFiles();
		String[] slp1 = read("texts/gita.slp1").split("\n");
		// The encoded text keeps one line per source line, five here, while the page below holds
		// three paragraphs.
		assertEquals(5, slp1.length);
		assertEquals("1.1.1.1 Darma-kzetre kuru-kzetre samavetA yuyutsavaH", slp1[0]);
		assertTrue(read("texts/gita.deva").startsWith("1.1.1.1 धर्म-क्षेत्रे कुरु-क्षेत्रे समवेता युयुत्सवः\n"));
		String[] page = read("pages/gita.deva").split("\n");
		assertEquals(3, page.length);
		// A paragraph is colon-separated: the verse number, then pairs of an SLP1 search form and
		// its shown form, e.g. Darma then धर्म-.
		assertEquals("<p>1.1.1.1:Darma:धर्म- :kzetre:क्षेत्रे:kuru:कुरु- :kzetre:क्षेत्रे:samavetA:समवेता:yuyutsavaH:युयुत्सवः"
				+ ":mAmakAH:मामकाः:pARqavAS:पाण्डवाश्:cEva:चैव:kim:किम्:akurvata:अकुर्वत:saMjaya:संजय</p>", page[0]);
		assertEquals("<p>1.1.3:yuyuDAno:युयुधानो:virAwaS:विराटश्:ca:च:drupadaS:द्रुपदश्:ca:च:mahAraTaH:महारथः</p>", page[2]);
		// On the slp1 page both halves of each pair are SLP1, and the last paragraph ends with
		// <br/>.
		assertTrue(read("pages/gita.slp1").endsWith(":ca:ca:mahAraTaH:mahAraTaH</p><br/>"));
		// The zip script gets two lines for each page encoding written, slp1 first, then deva.
		assertEquals("zip stuff gita.slp1\nmv stuff.zip gita.slp1.zip\nzip stuff gita.deva\nmv stuff.zip gita.deva.zip\n",
				read("pages/_zip.sh"));
	}

	@Test
	public void unanalyzedTextsGetOneSearchForm() throws Exception {
		// Marking the text unanalyzed makes each paragraph start with ? and the whole verse in
		// SLP1 as a single search form.
		write("config.xml", read("config.xml").replace("<name>gita</name>", "<name>gita</name><unanalyzed/>"));
		open().updateFiles();
		assertTrue(read("pages/gita.deva").startsWith("<p>1.1.1.1:?Darma-kzetre kuru-kzetre samavetA yuyutsavaH "
				+ "mAmakAH pARqavAS cEva kim akurvata saMjaya:धर्म-क्षेत्रे"));
	}

	@Test
	public void reportsVerseErrors() throws Exception {
		write("texts/gita.roman", "1.1.2 a\n1.1.1 b\n1.1.2 c\nnot a verse\n1.1.5 d\n");
		assertEquals("Document: gita<br/>1) 1.1.1: missing<br/>2) duplicate: 1.1.1<br/>2) 1.1.2 should be before 1.1.1<br/>"
				+ "3) duplicate: 1.1.2<br/>4) Unmatched line: not a verse ...<br/>5) 1.1.3: missing<br/>5) 1.1.4: missing<br/>",
				open().checkFiles());
		write("texts/gita.roman", "1.1.1 a\n1.2.1 b\n");
		assertTrue(open().checkFiles().endsWith("2) Exception: Index 1 out of bounds for length 1"));
	}

	@Test
	public void countsAndPagesTheWords() throws Exception {
		FileManagerV2 fm = open();
		// The list is sorted by count, highest first, so ca with count 2 leads.
		ArrayList<WordInfo> words = fm.createWordList();
		assertEquals(26, words.size());
		assertEquals("ca", words.get(0).word);
		assertEquals(2, words.get(0).count);
		assertEquals("abravīt", words.get(1).word);
		StringBuilder sb = new StringBuilder();
		for (WordInfo wi : words) {
			sb.append(String.format("%d <a>%s</a>\n", wi.count, wi.word));
		}
		fm.writeWordList(sb.toString());
		assertEquals("2 <a>ca</a>\n1 <a>abravīt</a>\n1 <a>akurvata</a>\n1 <a>caiva</a>\n1 <a>dharma-kṣetre</a>\n", fm.getWordList(0, 0, 5));
		// 26 words at 5 per page need 6 pages, the last holding one word.
		assertEquals(6, fm.getTotalPages());
		// Page 2 at 5 lines per page gives the lines at positions 10 to 14, counting from zero.
		assertEquals("1 <a>drupadaś</a>\n1 <a>duryodhanas</a>\n1 <a>dṛṣṭvā</a>\n1 <a>kim</a>\n1 <a>kuru-kṣetre</a>\n",
				fm.getWordList(2, fm.getTotalPages(), 5));
	}

	@Test
	public void findsVersesWithAWord() throws Exception {
		// the text's file name is not its name
		write("config.xml", read("config.xml").replace("<fileName>gita</fileName>", "<fileName>bg</fileName>"));
		// The text is moved to match the configured fileName, so findVerses must find it by that
		// name and not by the text's name.
		Files.move(new File(dir, "texts/gita.roman").toPath(), new File(dir, "texts/bg.roman").toPath());
		// Only the first ca of the verse is highlighted, and the verse is shown in roman.
		assertEquals("<p>1.1.3 yuyudhāno virāṭaś <span style='color:red'>ca</span> drupadaś ca mahārathaḥ</p>",
				open().findVerses("ca"));
	}

	@Test
	public void transformsTheWordLists() throws Exception {
		FileManagerV2 fm = open();
		fm.writeWordList("2 <a>rāmaḥ</a>\n1 <a>vāk</a>\n");
		// The list written above is read back and written again as one tab-separated file per
		// encoding.
		fm.transformWordLists(new ResourceInputStream());
		assertEquals("2\trAmaH\n1\tvAk\n", read("wordlists/gita.slp1"));
		assertEquals("2\trāmaḥ\n1\tvāk\n", read("wordlists/gita.roman"));
		assertEquals("2\tरामः\n1\tवाक्\n", read("wordlists/gita.deva"));
		// A line without the <a> markup makes the transform throw, and the message names the
		// wordlists/gita.html file it read.
		fm.writeWordList("2 rāmaḥ\n");
		try {
			fm.transformWordLists(new ResourceInputStream());
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().startsWith("Unexpected pattern in " + dir.getPath() + "/wordlists/gita.html"));
		}
	}

	@Test
	public void verseInfoReadsTheConfiguredGroups() throws Exception {
		XML config = new XML(new File(dir, "config.xml").getPath());
		org.w3c.dom.Node pattern = config.getNode("/texts/text/versePattern");
		VerseInfo pada = new VerseInfo("1.2.3.4 a  b<br/>1.2.3.5 c", pattern);
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(pada.book, pada.chap, pada.verse, pada.pada));
		assertEquals(8, pada.textOffset);
		assertEquals("a  b c", pada.fixup(pada.text));
		assertEquals("1.2.3", pada.toString());
		VerseInfo verse = new VerseInfo("1.2.3 x", pattern);
		assertEquals(-1, verse.pada);
		// The same verse with and without a pada: compare puts the pada form after, and
		// compareNoPada calls the two equal.
		assertTrue(pada.compare(verse) > 0);
		assertEquals(0, pada.compareNoPada(verse));
		assertTrue(verse.compare(new VerseInfo("1.2.4 y", pattern)) < 0);
		assertTrue(pada.compare(new VerseInfo("1.2.3.3 y", pattern)) > 0);
		assertTrue(new VerseInfo("1.2 x", pattern).isError);
		// A pattern without a book group leaves book at -1, and toString then shows only chapter
		// and verse.
		VerseInfo noBook = new VerseInfo("2.3 x", new XML(new java.io.ByteArrayInputStream(
				"<versePattern><regexp>^(\\d+)\\.(\\d+) (.*)</regexp><chapter>1</chapter><verse>2</verse><text>3</text></versePattern>"
				.getBytes(StandardCharsets.UTF_8))).getNode("/versePattern"));
		assertEquals(Arrays.asList(-1, 2, 3, -1), Arrays.asList(noBook.book, noBook.chap, noBook.verse, noBook.pada));
		assertEquals("2.3", noBook.toString());
	}
}

/*
 * Runs the library end to end and prints what it gets. A roman line is converted to Devanagari and
 * to SLP1, an RTF sample is converted from a legacy font to Unicode, and the example data set is
 * copied below target/example/data and processed by FileManagerV2. Both string transforms share
 * the table fsmh, so their roman maps are loaded once, while the RTF maps go into RTF2.fsmh. The
 * word list is built, formatted as count and <a>word</a> lines, and written before its first page
 * and page count are read.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RTF2;
import org.torneren.RawEncoder;
import org.torneren.ResourceInputStream;
import org.torneren.admin.FileManagerV2;
import org.torneren.admin.WordInfo;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;

/**
 * Uses the library as a caller would; run it from the project's root after the build. It writes
 * only below target/example.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		File out = new File("target/example");
		out.mkdirs();
		// Holds the loaded FSM pairs keyed "source->target"; FSM.getFSMs fills it on first use.
		Hashtable<String, FSM[]> fsmh = new Hashtable<String, FSM[]>();
		ResourceInputStream ris = new ResourceInputStream();

		String line = "dharma-kṣetre kuru-kṣetre samavetā yuyutsavaḥ";
		System.out.println("roman: " + line);
		System.out.println("deva:  " + WebServices.transformString(line, new TransformMap("*:roman->deva", ris, fsmh)));
		System.out.println("slp1:  " + WebServices.transformString(line, new TransformMap("*:roman->slp1", ris, fsmh)));

		String unicodeRtf = new File(out, "sample-unicode.rtf").getPath();
		RTF2 rtf = new RTF2("example/sample.rtf", "windows");
		rtf.addMap("madhushree", new TransformMap("*:legacy->deva", ris, RTF2.fsmh));
		// The raw encoder writes each char up to 255 as one byte of the same value.
		rtf.setOutputFile(IOAssistance.openWriter(unicodeRtf, new RawEncoder()));
		rtf.parse();
		rtf.close();
		System.out.println("Unicode RTF: " + unicodeRtf);
		// A fresh RTF2 over the same file lists its fonts, because the first one is already
		// closed.
		System.out.println("fonts used: " + new RTF2("example/sample.rtf", "windows").getUsedFonts());

		File data = new File(out, "data");
		for (String dir : new String[] {"texts", "pages", "wordlists"}) {
			new File(data, dir).mkdirs();
		}
		// REPLACE_EXISTING lets the example run again over the output of an earlier run.
		Files.copy(new File("example/data/config.xml").toPath(), new File(data, "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("example/data/texts/gita.roman").toPath(), new File(data, "texts/gita.roman").toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileManagerV2 fm = new FileManagerV2(data.getPath(), new File(data, "config.xml").getPath(), ris, true, "gita");
		fm.updateFiles();
		System.out.println("check report: " + fm.checkFiles());
		StringBuilder sb = new StringBuilder();
		for (WordInfo wi : fm.createWordList()) {
			sb.append(String.format("%d <a>%s</a>\n", wi.count, wi.word));
		}
		// getWordList and getTotalPages read the list written here, so the write must come first.
		fm.writeWordList(sb.toString());
		System.out.print("first words of the word list:\n" + fm.getWordList(0, 0, 5));
		System.out.println("word list pages: " + fm.getTotalPages());
		System.out.println("texts, pages and word list: " + data.getPath() + "/{texts,pages,wordlists}");
	}
}

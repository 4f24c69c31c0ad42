/*
 * Builds derived files for texts described in an XML config. These are copies of a text's source
 * file in other encodings, page files in which each verse's words are written as
 * converted:original pairs, a shell script of zip commands, a JSON-like chapter index, and
 * word-frequency lists. The constructor loads the config and writes the index. updateFiles then
 * runs doAltEncoding for each global and per-text altEncoding entry of the selected text, which
 * converts the source and calls createPage. checkFiles reports verse-reference gaps, duplicates
 * and ordering, and the word-list methods build, store, page through, convert and search counted
 * words, all sharing the fsmh table.
 */
package org.torneren.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.IOAssistance;
import org.torneren.RawDecoder;
import org.torneren.RawEncoder;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;
import org.torneren.XML;
import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileManagerV2 {
	
	/**
	 * Scratch buffer reused by createLinks, which resets its length at the start of every call, so
	 * its content is valid only until the next call.
	 */
	StringBuilder lsb = new StringBuilder();
	String dataDirectory;
	XML doc;
	ResourceInputStream ris;
	int _bufferSize;
	String _eol;
	String _nameTemplate;
	/**
	 * Table handed to every FSM and TransformMap call in this class, so each conversion works
	 * against the same instance.
	 */
	Hashtable<String,FSM[]> fsmh;
	/**
	 * Keys are VerseInfo.toString() values and the value is only a placeholder. createPage clears
	 * it, while checkFiles adds to it without clearing.
	 */
	Hashtable<String,String> duplicateVerse = new Hashtable<String,String>();
	boolean createAltEncodings = true;
	String textName;  // optional: if given, then do just one text title that matches the name
	/**
	 * Written by getWordList and read back through getTotalPages.
	 */
	int totalPages;
	// ======== page creation variables
	boolean analyzed = true;
	/**
	 * Opened by updateFiles and closed at its end; createPage writes into it, so createPage must
	 * only run inside updateFiles.
	 */
	BufferedWriter fscript;
	
	public FileManagerV2(String directoryName,String configFileName,ResourceInputStream ris,boolean createAltEncodings,String textName) throws Exception {
		// Normalizes the directory so later String.format paths can append directly, e.g. "data"
		// becomes "data/".
		if (!directoryName.endsWith("/")) directoryName += "/";
		this.dataDirectory = directoryName;
		this.doc = new XML(configFileName);
		this.ris = ris;
		this.createAltEncodings = createAltEncodings;
		this.textName = textName;
		fsmh = new Hashtable<String,FSM[]>();
		// prime the files
		String script = createGeometryScript();
		// The index is written to <dataDirectory>pages/<textName>.index.
		BufferedWriter bw = IOAssistance.openWriter(String.format("%spages/%s.index",dataDirectory,textName));
		bw.write(script);
		bw.close();
	}
	
	public ArrayList<String> getTextNames() throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// Names are returned in document order, one per text element, including duplicates.
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			names.add(name);
		}
		return names;
	}
	
	public void updateFiles() throws Exception {
		fscript = IOAssistance.openWriter(String.format("%spages/_zip.sh",dataDirectory));
		Node pagination = doc.getNode("/texts/pagination");
		// Defaults to 10 and "<br/>" when the pagination node lacks these values; parseInt throws
		// on a non-numeric bufferSize.
		_bufferSize = Integer.parseInt(XML.getOptionalValue(pagination,"bufferSize","10"));
		_eol = XML.getOptionalValue(pagination,"eol","<br/>");
		_nameTemplate = "%spages/%s.%s";
		NodeList texts = doc.getNodeList("/texts/text");
		// add global altEncodings
		NodeList altEncodingsGlobal = doc.getNodeList("/texts/altEncodings/altEncoding");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			// Only the text whose name equals textName is processed; when textName is null every
			// text is skipped.
			if (textName==null||!name.equals(textName)) continue;  
			NodeList chapters = XML.getRelativeNodeList(textNode, "structure/book/chapter");
			String fileName = XML.getRelativeNode(textNode,"fileName").getTextContent();
			String originalEncoding = XML.getRelativeNode(textNode,"originalEncoding/encoding").getTextContent();
			String originalFilePath = String.format("%stexts/%s.%s",dataDirectory,fileName,originalEncoding);
			// check whether the file has already been analyzed
			analyzed = (XML.getRelativeNode(textNode,"unanalyzed") == null);
			// get verse string pattern for extracting verse numbers - could be null
			Node versePattern = XML.getRelativeNode(textNode, "versePattern");
			// handle global alt encodings
			for (int j=0; j<altEncodingsGlobal.getLength(); j++) {
				Node altEncodingNode = altEncodingsGlobal.item(j);
				// Global entries run before the text's own altEncoding entries, so a per-text
				// entry for the same encoding rewrites the same files afterwards.
				doAltEncoding(chapters,versePattern,altEncodingNode,originalEncoding,originalFilePath,fileName);
			}
			NodeList altEncodings = XML.getRelativeNodeList(textNode,"altEncoding");
			for (int j=0; j<altEncodings.getLength(); j++) {
				Node altEncodingNode = altEncodings.item(j);
				doAltEncoding(chapters,versePattern,altEncodingNode,originalEncoding,originalFilePath,fileName);
			}
			// Stops after the first text with a matching name.
			break;
		}
		fscript.close();
	}

	private void doAltEncoding(NodeList chapters,Node versePattern,Node altEncodingNode,
			String originalEncoding,String originalFilePath,String originalFileName) throws Exception {
		String targetEncoding = XML.getRelativeNode(altEncodingNode,"encoding").getTextContent();
		// The encoder is fetched even when source and target encodings match, because createPage
		// uses it to write the page file in both cases.
		RawEncoder encoder = FSM.getTargetEncoder(originalEncoding,targetEncoding,fsmh);
		if (!targetEncoding.equals(originalEncoding)) {
			String map = String.format("*:%s->%s",originalEncoding,targetEncoding);
			TransformMap tm = new TransformMap(map,ris,fsmh);
			RawDecoder decoder = FSM.getSourceDecoder(originalEncoding,targetEncoding,fsmh);
			String targetFilePath = String.format("%stexts/%s.%s",dataDirectory,originalFileName,targetEncoding);
			if (createAltEncodings) {
				System.out.format("Do %s\n",map);
				long start = System.currentTimeMillis();
				// The reader decodes the original file with the source decoder and the writer
				// encodes into the target, producing
				// <dataDirectory>texts/<fileName>.<targetEncoding>.
				BufferedReader br = IOAssistance.openReader(originalFilePath,decoder);
				BufferedWriter bw = IOAssistance.openWriter(targetFilePath,encoder);
				String line = null;
				while ((line=br.readLine()) != null) {
					line = removeRedundantCharacters(line);
					VerseInfo vi = new VerseInfo(line,versePattern);
					if (!vi.isError) {
						// Only the part after textOffset is transformed; the verse reference
						// before it is kept verbatim, so references stay parseable in every
						// encoding.
						line = line.substring(0,vi.textOffset) + WebServices.transformString(line.substring(vi.textOffset),tm);
					} else {
						// Lines that VerseInfo cannot parse are dropped from the converted file.
						line = null;
					}
					if (line != null) {
						bw.write(line);
						bw.write("\n");
					}
				}
				br.close();
				bw.close();
				// Milliseconds are divided as float and truncated, so 2500 ms reports as 2
				// seconds.
				long elapsedTimeSeconds = (long)((System.currentTimeMillis()-start)/1000f);
				System.out.format("Mapping done in %d seconds\n",elapsedTimeSeconds);
			}
		}
		Node paginateNode = XML.getRelativeNode(altEncodingNode,"paginate");
		// convert file into pages.
		long start = System.currentTimeMillis();
		// Runs whether or not a conversion happened; it reads the target-encoding file, which must
		// already exist when createAltEncodings is false.
		createPage(dataDirectory,originalFileName,versePattern,targetEncoding,paginateNode,encoder);
		long elapsedTimeSeconds = (long)((System.currentTimeMillis()-start)/1000f);
		System.out.format("Page %s.%s created in %d seconds\n",textName,targetEncoding,elapsedTimeSeconds);		
	}

	private void createPage(String dataDirectory,
			String fileName, Node versePattern, String targetEncoding, Node paginateNode,
			RawEncoder encoder) throws Exception {
		String pageFilePath;
		// Cleared per encoding so duplicate tracking starts fresh for each page build.
		duplicateVerse.clear();
		try {
			String eol = _eol;
			String nameTemplate = _nameTemplate;
			if (paginateNode != null) {
				eol = XML.getOptionalValue(paginateNode,"eol",_eol);
			}
			String mapslp1 = null;
			TransformMap tmslp1 = null;
			// No TransformMap is made when the target is already slp1; a null map makes the
			// word-pair code use each word unchanged.
			if (!targetEncoding.equals("slp1")) {
				mapslp1 = String.format("*:%s->slp1",targetEncoding);
				tmslp1 = new TransformMap(mapslp1,ris,fsmh);
			}
			String sourceFilePath = String.format("%stexts/%s.%s",dataDirectory,fileName,targetEncoding);
			// A RawDecoder is supplied only when an encoder exists, matching how doAltEncoding
			// wrote the file.
			BufferedReader br = IOAssistance.openReader(sourceFilePath,(encoder!=null)?new RawDecoder():null);
			BufferedWriter bw=null;
			String line=null;
			int verseID = 1;
			String lineBuffer = "";
			VerseInfo prevvi = null;
			VerseInfo buffervi = null;
			while (true) {
				// With the template "%spages/%s.%s", dataDirectory "data/", fileName "gita" and
				// encoding "deva", this gives "data/pages/gita.deva".
				pageFilePath = String.format(nameTemplate,dataDirectory,fileName,targetEncoding);
				bw = IOAssistance.openWriter(pageFilePath,encoder);
				int length = 0;   
				int numVerses = 0;
				// This inner loop exits only at end of input, so the outer loop opens exactly one
				// page file per call.
				while (true) {
					line = br.readLine();
					if (line==null) {
						// last line buffered
						if (lineBuffer.length()>0) {
							length += writeLine(bw,eol,lineBuffer,verseID,buffervi,tmslp1);
							verseID ++;
							numVerses ++;
						}
						break;
					}
					VerseInfo vi = new VerseInfo(line,versePattern);
					if (!vi.isError) {
						// A pada of -1 marks a line holding a whole verse: any buffered verse is
						// written first so output keeps input order, then this line is written on
						// its own.
						if (vi.pada == -1) {
							if (lineBuffer.length()>0) {
								length += writeLine(bw,eol,lineBuffer,verseID,buffervi,tmslp1);
								verseID ++;
								numVerses ++;
								lineBuffer = "";
								buffervi = null;
							}
							length += writeLine(bw,eol,vi.prefix(line),verseID,vi,tmslp1);
							verseID ++;
							numVerses ++;							
						} else if (prevvi != null && prevvi.compareNoPada(vi) < 0) {
							// a new verse begins: flush the buffered one
							if (lineBuffer.length()>0) {
								// compareNoPada < 0 means the previous line's verse sorts before
								// this one when padas are ignored, so the buffer holds a complete
								// verse.
								length += writeLine(bw,eol,lineBuffer,verseID,buffervi,tmslp1);
								verseID ++;
								numVerses ++;
							}
							lineBuffer = vi.prefix(line);
							buffervi = vi;
						} else {
							// Otherwise the line continues the buffered verse; the first line's
							// VerseInfo is kept so the reference prefix comes from it, and parts
							// are joined with "<br/>".
							if (buffervi == null) buffervi = vi;
							if (lineBuffer.length()!=0) lineBuffer += "<br/>";
							lineBuffer += vi.prefix(line);
						}
						// Unparseable lines are skipped and do not update prevvi, so they never
						// split a verse.
						prevvi = vi;
					}
				}
				bw.close();
				if (line == null) break;     // end of input
			}
			br.close();
			// One zip/mv pair is appended per encoding, naming the archive
			// <textName>.<encoding>.zip.
			fscript.write(String.format("zip stuff %s.%s\n", this.textName, targetEncoding));
			fscript.write(String.format("mv stuff.zip %s.%s.zip\n", this.textName, targetEncoding));
		} catch (Exception ex) {
		}
	}
	
	private int writeLine(BufferedWriter bw,String eol,String line,int verseID,VerseInfo vi,TransformMap tmslp1) throws Exception {
		// The length is measured on the raw line before link markup is added, plus the eol length.
		int length = eol.length() + line.length();
		line = createLinks(verseID,vi,line,tmslp1);
		bw.write(line);
		// An eol configured as the two characters backslash and n is written as a real newline;
		// any other value is written literally.
		if (eol.equals("\\n")) {
			bw.write("\n");
		} else {
			bw.write(eol);
		}
		return length;
	}
	
	private boolean checkForDuplicateVerse(VerseInfo vi) {
		// Returns true when the verse's string form was already recorded; otherwise records it and
		// returns false, so the first sighting is never reported.
		if (duplicateVerse.containsKey(vi.toString())) {
			vi = null;
		} else {
			duplicateVerse.put(vi.toString(),"x");
		}
		return (vi==null);
	}

	private String createLinks(int verseID,VerseInfo vi,String line,TransformMap tm) throws Exception {
		String delim = "";
		// Unparseable verses produce the literal "error" instead of a paragraph.
		if (vi.isError) return "error";
		lsb.setLength(0);
		lsb.append("<p>");
		int textOffset = vi.textOffset;
		// The reference text before textOffset, minus its last character, becomes the paragraph's
		// leading field followed by ":".
		String span = String.format("%s:",line.substring(0,textOffset-1));
		lsb.append(span);
		line = vi.fixup(line.substring(textOffset));  // throw away verse reference info and extra whitespace
		if (analyzed) {
			// Each whitespace-separated word becomes a converted:original pair, with pairs
			// separated by ":".
			String[] words = line.split("[\\s]+");
			for (String w : words) {
				if (!w.contains("-") && !w.contains("=")) {
					lsb.append(delim);
					delim = ":";
					_createLinks(w,tm,lsb);
				} else {
					int len = w.length();
					int start = 0;
					for (int i=0; i<len; i++) {
						char ch = w.charAt(i);
						if (ch=='-' || ch=='=' ) {
							lsb.append(delim);
							delim = ":";
							_createLinks(w.substring(start,i),tm,lsb);
							lsb.append(ch);
							lsb.append(" ");
							start = i+1;
						}
					}
					lsb.append(delim);
					delim = ":";
					_createLinks(w.substring(start),tm,lsb);
				}
			}
		} else {
			String slp1 = null;
			if (tm != null) {
				slp1 = WebServices.transformString(line,tm);
			} else {
				slp1 = line;
			}
			// In the unanalyzed form the whole line is converted once, "=" becomes a space and
			// periods and commas are removed, then written as "?converted:original".
			slp1 = slp1.replaceAll("="," ");
			slp1 = slp1.replaceAll("\\.","");
			slp1 = slp1.replaceAll(",","");
			lsb.append(String.format("?%s:%s",slp1,line));   
		}
		lsb.append("</p>");
		return lsb.toString();		
	}
	
	private void _createLinks(String w,TransformMap tm,StringBuilder lsb) throws Exception {
		// evaluate word parsing information
		int len = w.length();
		boolean sc = false;
		// A trailing ";" or "." is removed before conversion. Only the semicolon is remembered and
		// becomes a "<br/>" after the pair.
		if (w.endsWith(";")) {
			// separate the word from the semicolon
			w = w.substring(0,len-1);
			sc = true;
		} else if (w.endsWith(".")) {
			// separate the word from the period
			w = w.substring(0,len-1);
		}
		String slpw = w;  
		if (tm != null) {
			// With no map the converted form equals the original, e.g. "rAma" yields "rAma:rAma".
			slpw = WebServices.transformString(w,tm);
		}
		lsb.append(String.format("%s:%s",slpw,w));  
		if (sc) lsb.append("<br/>");
	}

	// remove doubled accent and macron characters
	public String removeRedundantCharacters(String line) {
		// For each of the three marker characters, a run of n copies shrinks to one. At the end of
		// the line a run is removed entirely, because skip drops a matching last character even
		// when it stands alone.
		if (line==null) return line;
		char satlongudatta = (char)0xda;
		char satlongsvarita = (char)0xd9;
		char satmacron = (char)0xcf;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<line.length(); i++) {
			char current = line.charAt(i);
			if (! skip(line,i,current,satlongudatta) &&
				! skip(line,i,current,satlongsvarita) &&
			    ! skip(line,i,current,satmacron))  // just keep other characters
				   {
				sb.append(current);
			}
		}
		return sb.toString();
	}
	
	private boolean skip(String s,int i,char current,char ch) {
		// At the last index there is no following character to compare, so a match on the current
		// character alone decides.
		if  (i == s.length()-1) {
			return (current == ch);
		} else {
			return (current == ch && s.charAt(i+1) == ch);
		}		
	}

	public String checkFiles() throws Exception {
		// Book and chapter start at -1 as "not yet seen", so the first parsed line sets them
		// without reporting a chapter change.
		int currentBook = -1,currentChapter = -1;
		int lastVerseNumber = 0,vidx=0,currentVerseCount=0;
		int lineNumber = 0;
		StringBuilder sb = new StringBuilder();
		VerseInfo prevvi = null;
		try {
			// Every source file is decoded into roman for checking, whatever its original
			// encoding.
			String targetEncoding = "roman";

			NodeList texts = doc.getNodeList("/texts/text");
			for (int i=0; i<texts.getLength(); i++) {
				Node textNode = texts.item(i);
				String name = XML.getRelativeNode(textNode,"name").getTextContent();
				
				sb.append(String.format("Document: %s<br/>",name));
				if (textName==null||name.equals(textName)) {
			
					NodeList chapters = XML.getRelativeNodeList(textNode, "structure/book/chapter");
					// get chapter verse counts.
					int[] verseCounts = new int[chapters.getLength()];
					for (int j=0; j<verseCounts.length; j++) {
						Node node = chapters.item(j);
						verseCounts[j] = Integer.parseInt(node.getAttributes().getNamedItem("numVerses").getNodeValue());
					}
					String fileName = XML.getRelativeNode(textNode,"fileName").getTextContent();
					String originalEncoding = XML.getRelativeNode(textNode,"originalEncoding/encoding").getTextContent();
					String originalFilePath = String.format("%stexts/%s.%s",dataDirectory,fileName,originalEncoding);
					Node versePattern = XML.getRelativeNode(textNode, "versePattern");
		
					// for converting to the target encoding
					String map = String.format("*:%s->%s",originalEncoding,targetEncoding);
					// The TransformMap object is not kept; the same fsmh table is then passed to
					// getSourceDecoder.
					new TransformMap(map,ris,fsmh);
					RawDecoder decoder = FSM.getSourceDecoder(originalEncoding,targetEncoding,fsmh);
					BufferedReader br = IOAssistance.openReader(originalFilePath,decoder);
					String line=null;
					currentChapter = -1;
					lastVerseNumber = 0;
					vidx = 0; 
					currentVerseCount = verseCounts[vidx];
					lineNumber = 0;
					while ((line=br.readLine()) != null) {
						lineNumber++;
						VerseInfo vi = new VerseInfo(line,versePattern);
						if (!vi.isError) {
							int missingVerses = 0,missingFirstVerses = 0;
							if (currentChapter == -1) {
								currentBook = vi.book;
								currentChapter = vi.chap;
							}
							// On a chapter change, gaps are the unseen tail of the old chapter
							// plus verses before this one in the new chapter. With 5 verses, the
							// last seen verse 3 and the next line at verse 2, that gives 2 + 1 = 3
							// missing.
							if (vi.book != currentBook || vi.chap != currentChapter) {
								if (lastVerseNumber != currentVerseCount) {
									missingVerses = currentVerseCount - lastVerseNumber;
								}
								if (vi.verse != 1) {
									missingFirstVerses = vi.verse - 1;
								}
								vidx++;
								currentVerseCount = verseCounts[vidx];
							} else if (lastVerseNumber + 1 != vi.verse) {
								missingVerses = vi.verse - lastVerseNumber - 1;
							}
							int errorCount = 0;
							for (int j=0; j<missingVerses + missingFirstVerses; j++) {
								lastVerseNumber++;
								String missingLine = null;
								int cc=-1,cv=-1,cb=-1;
								// The first missingVerses entries number on from the old chapter's
								// last verse; the rest restart at 1 in the new chapter. In the
								// example above they are old verses 4 and 5, then new verse 1.
								if (j < missingVerses) {
									cb = currentBook;
									cc = currentChapter;
									cv = lastVerseNumber;
								} else {
									cb = vi.book;
									cc = vi.chap;
									cv = j - missingVerses + 1;
								}
								// A synthetic reference line is built in the text's own format so
								// VerseInfo parses it like a real line; book -1 means references
								// have no book part.
								if (vi.book == -1) {
									// no book number specified
									missingLine = String.format("%d.%d\t%s",cc,cv,"Missing");
								} else {
									missingLine = String.format("%d.%d.%d\t%s",cb,cc,cv,"Missing");
								}
								VerseInfo tvi = new VerseInfo(missingLine,versePattern);
								if (checkForDuplicateVerse(tvi)) {
									sb.append(String.format("%d) %s: missing, duplicate<br/>",lineNumber,tvi.toString()));
								} else if (errorCount < 5) {
									sb.append(String.format("%d) %s: missing<br/>",lineNumber,tvi.toString()));
								} else if (errorCount == 5) {
									sb.append(String.format("%d) %d more...<br/>",lineNumber,missingVerses + missingFirstVerses - errorCount));
								}
								errorCount ++;
								prevvi = tvi;
							}
							// Only lines with pada below 2 are checked, so the later padas of one
							// verse are not counted as duplicates of its first line.
							if (vi.pada < 2 && checkForDuplicateVerse(vi)) {
								sb.append(String.format("%d) duplicate: %s<br/>",lineNumber,vi.toString()));
							}
							lastVerseNumber = vi.verse;
							currentChapter = vi.chap;
							currentBook = vi.book;
							if (prevvi != null) {
								int rc = prevvi.compare(vi);
								// A compare result of zero or more means the previous reference
								// does not sort before the current one.
								if (rc >= 0) {
									sb.append(String.format("%d) %s should be before %s<br/>",lineNumber,prevvi.toString(),vi.toString()));
								}
							}
							prevvi = vi;
						} else {
							int len = line.length();
							// Unparseable lines are echoed truncated to 40 characters.
							if (len>40) len = 40;
							sb.append(String.format("%d) Unmatched line: %s ...<br/>",lineNumber,line.substring(0,len)));    								
						}
					}
					br.close();
				}
			}
			return sb.toString();
		} catch (Exception ex) {
			// Any exception ends the check; the report so far is returned with the line number
			// reached and the message.
			sb.append(String.format("%d) Exception: %s",lineNumber,ex.getMessage()));
			return sb.toString();
		}
	}

	public ArrayList<WordInfo> createWordList(String ...encoding) throws Exception {
		ArrayList<WordInfo> a = new ArrayList<WordInfo>();
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			if (textName==null||name.equals(textName)) {
				String fileName = XML.getRelativeNode(textNode,"fileName").getTextContent();
				String originalEncoding = "roman";
				String originalFilePath = null;
				// The first vararg selects the file suffix to read; with no argument the ".roman"
				// file is used.
				if (encoding.length != 0) {
					originalEncoding = encoding[0];
				}
				originalFilePath = String.format("%stexts/%s.%s",dataDirectory,fileName,originalEncoding);
				Node versePattern = XML.getRelativeNode(textNode, "versePattern");
				Hashtable<String,Integer> h = new Hashtable<String,Integer>();
				BufferedReader br = IOAssistance.openReader(originalFilePath);
				String line=null;
				while ((line=br.readLine()) != null) {
					VerseInfo vi = new VerseInfo(line,versePattern);
					// The text is split on commas, semicolons, "=", "*", periods, whitespace and
					// ")"; any token containing a digit is dropped as a reference.
					String[] words = vi.text.split("[,;=*.\\s\\)]+");
					for (String word : words) {
						Regex re = new Regex(word,"(\\d)");
						if (re.find()) continue;
						// check for parentheses and brackets
						word = word.replace("(","");
						word = word.replace(")","");
						word = word.replace("[","");
						word = word.replace("]","");
						if (word.length() <= 0) continue;
						// Counts are kept per text in a fresh table, but every text's words go
						// into the one returned list.
						if (!h.containsKey(word)) {
							h.put(word,1);
						} else {
							h.put(word,h.get(word)+1);
						}
					}
				}
				br.close();
				Enumeration<String> en = h.keys();
				while (en.hasMoreElements()) {
					String word = en.nextElement();
					a.add(new WordInfo(word,h.get(word)));
				}
				WordInfo comp = new WordInfo();
				// Collections.sort is stable, so sorting by word first and then with sortByWord
				// false keeps words alphabetical among equal keys of the second sort.
				WordInfo.sortByWord = true;
				Collections.sort(a,comp);
				WordInfo.sortByWord = false;
				Collections.sort(a,comp);
			}
		}
		return a;
	}

	public void writeWordList(String wordList) throws Exception {
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			// Requires a matching textName; with textName null nothing is written.
			if (name.equals(textName)) {
				String filePath = String.format("%swordlists/%s.html",dataDirectory,name);
				BufferedWriter bw = IOAssistance.openWriter(filePath,Charset.forName("UTF-8"));
				bw.write(wordList);
				bw.close();
			}
		}
	}
	
	/**
	 * Pages are 1-based. Page 0 means page 1 plus a full read to count the pages. With 10 words
	 * per page, page 2 covers lines 11 to 20.
	 */
	public String getWordList(int currentPage,int totalPages,int wordsPerPage) throws Exception {
		StringBuilder sb = new StringBuilder();
		boolean computeNumPages = false;
		if (currentPage == 0) {
			currentPage = 1;
			computeNumPages = true;
			this.totalPages = 0;
		} else {
			this.totalPages = totalPages;
		}
		NodeList texts = doc.getNodeList("/texts/text");
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			if (textName==null||name.equals(textName)) {
				String filePath = String.format("%swordlists/%s.html",dataDirectory,name);
				BufferedReader br = IOAssistance.openReader(filePath);
				String line=null;
				int lineNumber = 0;
				// With 10 words per page, page 2 gives firstLine 11 and lastLine 20.
				int firstLine = (currentPage -1)*wordsPerPage + 1;
				int lastLine  = firstLine + (wordsPerPage)-1;
				// read on past the page only when the page count is needed
				do {
					if ((line=br.readLine()) == null) break;
					if (lineNumber % wordsPerPage == 0) {
						this.totalPages++;
					}
					if (++lineNumber >= firstLine && lineNumber <= lastLine) {
						sb.append(line);
						sb.append("\n");
					}
				} while (lineNumber != lastLine || computeNumPages);
				br.close();
				break;
			}
		}
		return sb.toString();
	}

	public String findVerses(String word) throws Exception {
		StringBuilder sb = new StringBuilder();
		NodeList texts = doc.getNodeList("/texts/text");
		// The word is placed between word-boundary markers so it matches only whole words.
		Regex regex = new Regex("",String.format("\\b%s\\b",word));
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			if (textName==null||name.equals(textName)) {
				// text files are read in Roman
				String fileName = XML.getRelativeNode(textNode,"fileName").getTextContent();
				String filePath = String.format("%stexts/%s.roman",dataDirectory,fileName);
				BufferedReader br = IOAssistance.openReader(filePath);
				String line=null;
				while ((line=br.readLine()) != null) {
					regex.reset(line);
					// Only the first match in a line is highlighted, and the searched word is
					// inserted in place of the matched text.
					if (regex.find()) {
						int ofs = regex.getOffset(0);
						sb.append(String.format("<p>%s<span style='color:red'>%s</span>%s</p>",
								line.substring(0,ofs),word,line.substring(ofs+word.length())));
					}
				}
				br.close();
				break;
			}
		}
		return sb.toString();
	}
	public void transformWordLists(ResourceInputStream ris) throws Exception {
		NodeList texts = doc.getNodeList("/texts/text");
		// A separate table from fsmh, created fresh for each call.
		Hashtable<String,FSM[]> _fsmh = new Hashtable<String,FSM[]>();
		for (int i=0; i<texts.getLength(); i++) {
			Node textNode = texts.item(i);
			String name = XML.getRelativeNode(textNode,"name").getTextContent();
			String filePath = String.format("%swordlists/%s.html",dataDirectory,name);
			// Each text's word-list HTML is reread once per encoding, giving <name>.slp1,
			// <name>.roman and <name>.deva.
			for (String encoding : new String[] {"slp1","roman","deva"}) {
				String map = String.format("*:roman->%s;", encoding);
				BufferedReader br = IOAssistance.openReader(filePath);
				String outputPath = String.format("%swordlists/%s.%s",dataDirectory,name,encoding);
				BufferedWriter bw = IOAssistance.openWriter(outputPath,Charset.forName("UTF-8"));
				String line=null;
				while ((line=br.readLine()) != null) {
					String frequency = null;
					String word = null;
					// Each line must be a count, whitespace and the word inside <a>…</a>. Any
					// other line closes both files and aborts the whole run.
					Regex re = new Regex(line,"^(\\d+)\\s+<a>([^\\\\]*)</a>");
					if (re.find()) {
						frequency = re.getGroup(1);
						word = re.getGroup(2);
					} else {
						bw.close();
						br.close();
						throw new Exception(String.format("Unexpected pattern in %s: %s",filePath,line));
					}
					try {
						String result = word;
						// Roman entries are copied unchanged; other encodings build a TransformMap
						// for each line before converting.
						if (!encoding.equals("roman")) {		
							TransformMap tm = new TransformMap(map,ris,_fsmh);
							result = WebServices.transformString(word,tm);
						}
						bw.write(String.format("%s\t%s\n", frequency,result));
					} catch (Exception ex) {
						String lastError = ex.getMessage();
						bw.close();
						br.close();
						throw new Exception(lastError);
					}
				}
				bw.close();
				br.close();
			}
		}
	}

	public String createGeometryScript() throws Exception {
		Node textNode = doc.getNode(String.format("/texts/text[name='%s']", this.textName));
		Node structure = XML.getRelativeNode(textNode,"structure");
		// For one book numbered 1 with one chapter of 47 verses the result is "\n[{book:
		// '1',\nchapters:\n[\n{\nchapter: 1,\nnumVerses: 47\n}\n]\n}\n];".
		StringBuilder sb = new StringBuilder("\n[");
		NodeList books = XML.getRelativeNodeList(structure,"book");
		String eol = "";  // end of each JSON statement
		int numBooks = books.getLength();
		for (int i=0; i<numBooks; i++) {
			Node book = books.item(i);
			sb.append("{");
			Node bookNumber = book.getAttributes().getNamedItem("number");
			// The book key is written only when the number attribute exists.
			if (bookNumber != null) {   // not all texts have books
				sb.append(String.format("book: '%s',\n",bookNumber.getNodeValue()));
			}
			NodeList chapters = XML.getRelativeNodeList(book,"chapter");
			sb.append("chapters:\n[\n");
			int numChapters = chapters.getLength();
			for (int j=0; j<chapters.getLength(); j++) {
				Node chapter = chapters.item(j);
				sb.append("{\n");
				String chapterNumber = chapter.getAttributes().getNamedItem("number").getNodeValue();
				String numVerses = chapter.getAttributes().getNamedItem("numVerses").getNodeValue();
				sb.append(String.format("chapter: %s,\n", chapterNumber));
				sb.append(String.format("numVerses: %s\n",numVerses));
				// check for end of json statement
				 if (j==numChapters - 1) {
					eol = "}\n";
				} else {
					eol = "},\n";
				}
				sb.append(eol);
			}
			sb.append("]\n");
			if (i==numBooks -1) {
				eol = "}\n";
			} else {
				eol = "},\n";
			}
			sb.append(eol);
		}
		sb.append("];");
		return sb.toString();
	}

	public int getTotalPages() {
		// Holds the page count from the most recent getWordList call, which is only a full count
		// when that call asked for page 0.
		return totalPages;
	}

}

/*
 * Builds one script conversion step from an XML map and applies it to strings. The constructor
 * reads the <e> entries into FSMEntry objects, indexes them by id and by the char they are tried
 * at, and links ligature components. It then either takes over the state and buffers of an FSM
 * with the same sharedStateName or builds its own from <merge> and <buffer>. getFSMs caches the
 * two maps of a conversion, source to SLP1 and SLP1 to target, under one key, and transformString
 * runs a string through them in order. Output collects in the StateInfo builder, which each
 * transform clears first.
 */
package org.torneren;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.torneren.webservice.TransformMap;
import org.w3c.dom.NodeList;

//<fsm sharedStateName="name" raw="y">
//   <e id="id"><s>edge</s><t>target</t><cl>class</cl> ... </e>*
//   <merge .../>* <buffer .../>* <override>font$text</override>*
//</fsm>
/**
 * The finite-state engine of one map. Each transform goes left to right over its input: a flagged
 * run is copied as is, then a mapping, then the longest matching entry, else the char is flagged.
 */
public class FSM {
	public enum OptionsUnknown { FLAG }
	public enum OptionsFlagged { ASIS_NO_DELIMS }

	public String sharedStateName;
	private boolean raw;
	/**
	 * When true, transform flushes the buffers at the end of each call; setClearState(false)
	 * leaves them pending for the next call.
	 */
	private boolean clearState = true;
	private FSMEntry entries[];
	/**
	 * transform looks up the current char here and tries only the entries listed for it.
	 */
	private Hashtable<Character, ArrayList<FSMEntry>> charOptions;
	private SymbolTable symtab = new SymbolTable();
	private StateInfo si;
	private Buffers buffers;
	private ArrayList<String> overrides = new ArrayList<String>();

	/**
	 * A map whose sharedStateName is that of an FSM already in fsmh shares that FSM's Buffers and
	 * StateInfo.
	 */
	public FSM(InputStream is, Hashtable<String, FSM[]> fsmh) throws Exception {
		XML doc = new XML(is);
		this.sharedStateName = doc.getOptionalAttribute("sharedStateName", null);
		// Only the exact value "y" makes the map raw, and only then do getSourceDecoder and
		// getTargetEncoder return the byte-per-char coders.
		this.raw = doc.getOptionalAttribute("raw", "n").equals("y");
		NodeList nl = doc.getRelativeNodeList("e");
		entries = new FSMEntry[nl.getLength()];
		for (int i = 0; i < entries.length; ++i) {
			doc.pushNode(nl.item(i));
			// An entry without an id gets its 1-based position, so the third <e> becomes "3",
			// which a <comp> can name.
			FSMEntry fe = new FSMEntry(doc.getOptionalAttribute("id", Integer.toString(i + 1)), doc.getOptionalValue("s", null),
					doc.getOptionalValue("map", null), doc.getOptionalValue("lig", null), getMatchItems(doc, "ext"),
					getMatchItems(doc, "ctx"), doc.getOptionalValue("t", null), doc.getOptionalValue("cl", null),
					doc.getRelativeNodeList("dep").getLength() > 0, doc.getRelativeNodeList("zw").getLength() > 0,
					doc.getOptionalValue("key", null), null, false);
			fe.convertEdge();
			fe.convertTarget();
			symtab.add(fe);
			entries[i] = fe;
			doc.popNode();
		}
		FSMEntry.resolveKeys(entries);
		// Components are linked in a second pass over a full symbol table, so a <comp> may name an
		// entry that comes later in the map; an unknown id throws.
		for (int i = 0; i < entries.length; ++i) {
			NodeList comps = XML.getRelativeNodeList(nl.item(i), "comp");
			for (int j = 0; j < comps.getLength(); ++j) {
				FSMEntry component = symtab.getFSMEntry(comps.item(j).getTextContent());
				if (component == null) {
					throw new Exception(String.format("ligature component %s not found", comps.item(j).getTextContent()));
				}
				entries[i].addLigatureComponent(component);
			}
		}
		charOptions = FSMEntry.getCharOptions(entries);
		nl = doc.getRelativeNodeList("override");
		for (int i = 0; i < nl.getLength(); ++i) {
			overrides.add(nl.item(i).getTextContent());
		}

		FSM shared = null;
		// Every cached pair is searched, and when several FSMs carry the name, the last one found
		// wins, in the Hashtable's own order.
		for (FSM[] pair : fsmh.values()) {
			for (FSM fsm : pair) {
				if (fsm != null && sharedStateName != null && sharedStateName.equals(fsm.sharedStateName)) {
					shared = fsm;
				}
			}
		}
		if (shared != null) {
			// A sharing FSM writes into the same result builder and starts from the shared
			// buffers, and its own <merge> and <buffer> elements are never read.
			si = shared.si;
			buffers = new Buffers(symtab, si);
			buffers.initialize(shared.buffers.b());
			return;
		}
		si = new StateInfo();
		buffers = new Buffers(symtab, si);
		nl = doc.getRelativeNodeList("merge");
		for (int i = 0; i < nl.getLength(); ++i) {
			doc.pushNode(nl.item(i));
			buffers.addMerge(new Merge(doc));
			doc.popNode();
		}
		nl = doc.getRelativeNodeList("buffer");
		for (int i = 0; i < nl.getLength(); ++i) {
			doc.pushNode(nl.item(i));
			buffers.addBuffer(new Buffer(buffers, doc));
			doc.popNode();
		}
	}

	private static MatchItem[] getMatchItems(XML doc, String name) throws Exception {
		NodeList nl = doc.getRelativeNodeList(name);
		if (nl.getLength() == 0) {
			return null;
		}
		MatchItem items[] = new MatchItem[nl.getLength()];
		for (int i = 0; i < items.length; ++i) {
			items[i] = new MatchItem(nl.item(i).getTextContent());
		}
		return items;
	}

	/**
	 * Loads the pair of FSMs for source->target once into fsmh, from source_slp1 and slp1_target.
	 */
	public static FSM[] getFSMs(String source, String target, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception {
		// E.g. "roman->deva" caches the FSMs loaded from roman_slp1 and slp1_deva.
		String key = String.format("%s->%s", source, target);
		FSM fsm[] = fsmh.get(key);
		if (fsm == null) {
			fsm = new FSM[2];
			// With slp1 as the source the first slot stays null and transformString skips it;
			// "slp1->slp1" gives two nulls and leaves strings unchanged.
			if (!source.equals("slp1")) {
				fsm[0] = new FSM(ris.getInputStream(source + "_slp1"), fsmh);
			}
			if (!target.equals("slp1")) {
				fsm[1] = new FSM(ris.getInputStream("slp1_" + target), fsmh);
			}
			// The pair is stored only after both FSMs are built, so the target map can share state
			// with an FSM of an earlier pair but not with its own source map.
			fsmh.put(key, fsm);
		}
		return fsm;
	}

	public static RawDecoder getSourceDecoder(String source, String target, Hashtable<String, FSM[]> fsmh) throws Exception {
		FSM fsm = getFSMs(source, target, new ResourceInputStream(), fsmh)[0];
		return (fsm != null && fsm.raw) ? new RawDecoder() : null;
	}

	public static RawEncoder getTargetEncoder(String source, String target, Hashtable<String, FSM[]> fsmh) throws Exception {
		FSM fsm = getFSMs(source, target, new ResourceInputStream(), fsmh)[1];
		return (fsm != null && fsm.raw) ? new RawEncoder() : null;
	}

	/**
	 * Runs s through each FSM that is not null in turn; the result is appended to ab as well when
	 * ab is given.
	 */
	public static String transformString(TransformMap tm, String s, StringBuilder ab, FSM... fsms) throws Exception {
		for (FSM fsm : fsms) {
			if (fsm != null) {
				s = fsm.transform(tm, s);
			}
		}
		if (ab != null) {
			ab.append(s);
		}
		return s;
	}

	/**
	 * Entries whose key or class names a buffer member, and ligatures, go to the buffers; with
	 * clearState unset the buffers stay pending for the next call.
	 */
	private String transform(TransformMap tm, String s) throws Exception {
		// With shared state, clearing here also drops whatever another FSM left in the builder;
		// toString returns a separate String.
		StringBuilder result = si.getResult();
		result.setLength(0);
		int len = s.length();
		int i = 0;
		while (i < len) {
			char ch = s.charAt(i);
			String mapping = tm.getMapping(ch);
			FSMEntry best = null;
			int bestLength = 0;
			// A left flag counts only if a right flag follows it: the text between is written as
			// is and both flags are dropped. Without a right flag, the left flag is matched like
			// any other char.
			if (ch == tm.getLeftFlag() && s.indexOf(tm.getRightFlag(), i + 1) != -1) {
				int right = s.indexOf(tm.getRightFlag(), i + 1);
				write(result, s.substring(i + 1, right));
				i = right + 1;
				continue;
			}
			// A per-char mapping from the TransformMap is tried before any entry.
			if (mapping != null) {
				write(result, mapping);
				i++;
				continue;
			}
			ArrayList<FSMEntry> options = charOptions.get(ch);
			if (options != null) {
				// Every edge of every candidate is tried, and only a strictly longer match
				// replaces the best, so on a tie the earlier option wins; with edges k and kh,
				// "kha" picks kh with length 2.
				for (FSMEntry fe : options) {
					for (String edge : fe.edge != null ? Arrays.asList(fe.edge) : fe.edges) {
						int n = match(fe, edge, s, i);
						if (n > bestLength) {
							best = fe;
							bestLength = n;
						}
					}
				}
			}
			if (best == null) {
				// An unmatched char is wrapped in flags, so the next FSM in the chain copies it
				// through the flag case above, and that step removes the flags.
				write(result, String.format("%c%c%c", tm.getLeftFlag(), ch, tm.getRightFlag()));
				i++;
			} else {
				if (best.targets != null || buffers.getMember(best.key) != null
						|| (best.klass != null && buffers.getMember(best.klass) != null)) {
					buffers.update(best);
				} else {
					// A <map> target of the entry wins over the entry's own target.
					write(result, best.mappedTo != null ? best.mappedTo.target : best.target);
				}
				i += bestLength;
			}
		}
		if (clearState) {
			// Pending buffer output is flushed into the result before the result is read.
			buffers.appendBuffers(false);
		}
		return result.toString();
	}

	private void write(StringBuilder result, String s) {
		// Buffered output is flushed before any direct write, so it keeps its place ahead of later
		// text.
		buffers.appendBuffers(false);
		result.append(s);
	}

	/**
	 * Returns the edge's length when it stands at i with its context before it and its extension
	 * after it, else 0.
	 */
	private static int match(FSMEntry fe, String edge, String s, int i) {
		if (!s.startsWith(edge, i)) {
			return 0;
		}
		// Context items are checked right before i, one per item: with two items they are checked
		// at i-2 and i-1.
		if (!matchItems(fe.context, s, i - (fe.context == null ? 0 : fe.context.length))) {
			return 0;
		}
		if (!matchItems(fe.extension, s, i + edge.length())) {
			return 0;
		}
		return edge.length();
	}

	private static boolean matchItems(MatchItem items[], String s, int start) {
		if (items == null) {
			return true;
		}
		for (int k = 0; k < items.length; ++k) {
			int n = start + k;
			// A position outside the string fails the match, so an entry with context never
			// matches at the start of the string.
			if (n < 0 || n >= s.length() || !items[k].matches(s.charAt(n))) {
				return false;
			}
		}
		return true;
	}

	public void setClearState(boolean clearState) {
		this.clearState = clearState;
	}

	public int getNumEntries() {
		return entries.length;
	}

	public FSMEntry getEntry(int i) {
		return entries[i];
	}

	/**
	 * True when any entry listed for ch carries <dep/>.
	 */
	public boolean isDependantCharacter(char ch) {
		ArrayList<FSMEntry> options = charOptions.get(ch);
		if (options != null) {
			for (FSMEntry fe : options) {
				if (fe.dependant) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOverriddenCharacter(String key) {
		// The key must equal one <override> text exactly.
		return overrides.contains(key);
	}
}

package org.torneren;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSMEntry implements Comparator<FSMEntry> {
	public String id;
	public String key;
	public String edge; 
	public ArrayList<String> edges;
	public String ligature;
	public String map;
	public String target;
	public ArrayList<FSMEntry> targets;
	public String klass;
	public MatchItem extension[];
	public MatchItem context[];
	public boolean dependant = false;
	public boolean zeroWidth = false;
	/**
	 * Set by resolveKeys when the map key is found; map is cleared at the same time.
	 */
	public FSMEntry mappedTo;
	/**
	 * Switched by Buffer.initialize and clearDefaultMember for a buffer's init entry.
	 */
	public boolean removed = false;
	public String comment;
	public boolean swap = false;
	public boolean ignore = false;
	
	public FSMEntry() {}
	
	/**
	 * Copies scalar fields and shares the extension and context arrays; edges, targets, mappedTo,
	 * removed and ignore are not copied.
	 */
	public FSMEntry(FSMEntry fe) {
		this.id = fe.id;
		this.key = fe.key;
		this.edge = fe.edge;
		this.map = fe.map;
		this.ligature = fe.ligature;
		this.target = fe.target;
		this.klass = fe.klass;
		this.extension = fe.extension;
		this.context = fe.context;
		this.dependant = fe.dependant;
		this.zeroWidth = fe.zeroWidth;
		this.comment = fe.comment;
		this.swap = fe.swap;

	}
	public FSMEntry(String id, String edge, String map, String ligature, MatchItem[] extension, MatchItem[] context,
			String target, String klass, boolean dependant, boolean zeroWidth, String key, String comment, boolean swap) throws Exception {
		if (id == null) {
			throw new Exception("id cannot be null in FSMEntry constructor");
		}
		this.id = id;
		this.edge = edge;
		this.map = map;
		this.ligature = ligature;
		this.extension = extension;
		this.context = context;
		this.target = target;
		this.klass = klass;
		this.dependant = dependant;
		this.zeroWidth = zeroWidth;
		this.key = key;
		this.comment = comment;
		this.swap = swap;
		
	}
	/**
	 * The list is created on first use; once it exists, Buffers.update handles these components
	 * instead of this entry.
	 */
	public void addLigatureComponent(FSMEntry fe) {
		if (targets == null) {
			targets = new ArrayList<FSMEntry>();
		}
		targets.add(fe);
	}
	public void convertEdge() {
		if (edge.indexOf("\\u") != -1) {
			edge = fixup(edge);
		}		
	}
	/**
	 * A null target becomes "" so later length and append calls, as in compare and processEdge
	 * keys, have a string to use.
	 */
	public void convertTarget() {
		if (target != null) {
			if (target.indexOf("\\u") != -1) {
				target = fixup(target);
			}
		} else {
			target = "";
		}
	}
	private static String fixup(String s) {
		StringBuilder sb = new StringBuilder();
		Matcher m; 
		Pattern p; 
		int i=0;
		while (i < s.length()) {
			p = Pattern.compile("^[\\\\]u([0-9a-fA-F]{4})");
			m = p.matcher(s.substring(i));
			if (m.find()) {
				String hex = m.group(1);
				sb.append((char) Integer.parseInt(hex, 16));
				i += 6;
			} else {
				sb.append(s.charAt(i));
				++i;
			}
		}
		return sb.toString();
	}
	/**
	 * Entries without an edge must carry edges. For a single edge, only its first character is
	 * used; an empty edge throws. The duplicate check stops one entry from being listed twice when
	 * two of its edges share a first character, such as "ab" and "ac".
	 */
	static Hashtable<Character, ArrayList<FSMEntry>> getCharOptions(FSMEntry fsmEntry[]) throws Exception  {
		Hashtable<Character, ArrayList<FSMEntry>> charOptions = new Hashtable<Character, ArrayList<FSMEntry>>();
		ArrayList<FSMEntry> list = null;
		
		for (FSMEntry fe : fsmEntry) {
			if (fe.edge != null) {
				if (fe.edge.length() == 0) {
					throw new Exception("Edge is null");
				} else if (!charOptions.containsKey(fe.edge.charAt(0))) {
					list = new ArrayList<FSMEntry>();
					charOptions.put(fe.edge.charAt(0), list);
				} else {
					list = charOptions.get(fe.edge.charAt(0));
				}
				list.add(fe);
			} else {
				for (String s : fe.edges) {
					char ch = s.charAt(0);
					if (!charOptions.containsKey(ch)) {
						list = new ArrayList<FSMEntry>();
						charOptions.put(ch, list);
					} else {
						list = charOptions.get(ch);
				    }
					boolean duplicate = false;
					for (FSMEntry tst : list) {
						if (tst == fe) {
							duplicate = true;
							break;
						}
					}
					if (!duplicate) {
						list.add(fe);
					}
				}
			}
		}
		return charOptions;
	}
	
	static Hashtable<String, FSMEntry> resolveKeys(FSMEntry[] fsmEntry) throws Exception {
		int iterations = 0;
		int max = fsmEntry.length;
		Hashtable<String, FSMEntry> h = new Hashtable<String, FSMEntry>();
		boolean done = false;

		if (fsmEntry.length == 0) {
			return h;
		}
		
		//===================================
		// First put all entries with predetermined keys
		// into the table
		//===================================
		for (FSMEntry fe : fsmEntry) {
			if (fe.key != null) {
				h.put(fe.key, fe);
			}
		}
		//======================================
		// Loop thru all entries and make needed table entries for maps and ligatures
		//======================================
		while (!done) {
			// At most one pass per entry, so references that never resolve cannot loop forever;
			// breaking out leaves done false.
			++iterations;
			if (iterations > max) {
				break;
			}
			done = true;
			for (FSMEntry fe: fsmEntry) {
				// Each keyless entry forces another pass. A mapped entry loses its map in one pass
				// and is keyed through its edge in a later one.
				if (fe.key == null) {
					if (fe.map != null) {
						FSMEntry target = h.get(fe.map);
						if (target != null) {
							fe.map = null;
							fe.mappedTo = target;
						}
					} else if (fe.ligature != null) {
						fe.key = String.format("%s.%s", fe.klass, fe.ligature);
						h.put(fe.key, fe);
					} else if (fe.edge != null) {
						processEdge(fe, h, fsmEntry);
					}
					done = false;
				}
			}
		}
		// Entries still holding a "%" edge longer than one character get one more attempt; any
		// that stays unresolved fails the whole resolution.
		if (done) {
			for (FSMEntry fe : fsmEntry) {
				if (edgeNeedsResolving(fe)) {
					processEdge(fe, h, fsmEntry);
					if (edgeNeedsResolving(fe)) {
						done = false;
						break;					
					}
				}
			}
		}
		if (!done) {
			System.out.println("The following entries could not be resolved");
			for (FSMEntry fe : fsmEntry) {
				if (fe.key == null) {
					System.out.format("id=%s ", fe.id);
					if (fe.map != null) {
						System.out.format("map %s not found\n", fe.map);
					} else if (fe.edge != null && fe.edge.charAt(0) == '%') {
						System.out.format("edge %s not resolved\n", fe.edge);
					} else {
						System.out.println("unknown problem");
					}
				} else if (edgeNeedsResolving(fe)) {
					System.out.format("Edge not resolved: %s\n", fe.edge);
				}
			}
			throw new Exception("Could not resolve entries");
		}
		System.out.format("Iterations required: %d\n", iterations);
		boolean unique = true;
		// After success every key is non-null and must map back to its own entry, except ".",
		// which mapped composite entries share.
		for (FSMEntry fe : fsmEntry) {
			if (h.get(fe.key) != fe && !fe.key.equals(".")) {
				System.out.format("id=%s and id=%s have the same key (%s)!\n", h.get(fe.key).id, fe.id, fe.key);
				unique = false;
			}
		}
		if (!unique) {
			throw new Exception("duplicate keys found.");
		}
		return h;
	}
	private static boolean edgeNeedsResolving(FSMEntry fe) {
		return fe.edge != null && fe.edge.charAt(0) == '%' && fe.edge.length() > 1;
	}
	/**
	 * A plain edge or a lone "%" gets key class.target. A composite edge is expanded, keyed "." if
	 * mapped, and its edge is nulled to mark it done. If resolve returns null, nothing changes and
	 * a later pass retries.
	 */
	private static void processEdge(FSMEntry fe, Hashtable<String, FSMEntry> h, FSMEntry fsmEntry[]) {
		ArrayList<String> a;
		if (fe.edge.charAt(0) != '%' || fe.edge.length() == 1) {
			fe.key = String.format("%s.%s", fe.klass, fe.target);
			h.put(fe.key, fe);
		} else if (fe.edges == null) {
			if ((a = resolve(fe.edge, fsmEntry, h)) != null) {
				if (fe.mappedTo == null) {
					fe.key = String.format("%s.%s", fe.klass, fe.target);
				} else {
					fe.key = ".";
				}
				fe.edges = a;
				fe.edge = null;
				h.put(fe.key, fe);
			}
		}
	}
	/**
	 * Splits s on "%" into keys and returns every combination of their edges; null if s names no
	 * key or any key is unknown or not yet resolved.
	 */
	private static ArrayList<String> resolve(String s, FSMEntry fsmEntry[], Hashtable<String, FSMEntry>h) {
		Regex re;
		int current[];
		int end[];
		ArrayList<ArrayList<String>>work;
		ArrayList<String> aa;
		StringBuilder sb = new StringBuilder();
		ArrayList<String> a = new ArrayList<String>();
		int i,len;

		work= new ArrayList<ArrayList<String>>();

		// Each run of non-"%" characters is a key whose edges are collected; one unresolved key
		// aborts with null.
		re = new Regex(s, "([^%]+)");
		while (re.find()) {
			String key = re.getGroup(1);
			aa = getEdges(key, fsmEntry, h);
			if (aa == null) {
				return null;
			}
			work.add(aa);
		}
		if (work.size() > 0) {
			len = work.size();
			end = new int[len];
			current = new int[len];
			// Starting the last counter at -1 makes the first nextPermutation produce all zeros;
			// key edge lists of sizes 2 and 3 yield six strings in order (0,0), (0,1), (0,2),
			// (1,0) and so on.
			current[len-1] = -1;
			
			for (i=0; i < len; ++i) {
				end[i] = work.get(i).size();
			}
			
			while (nextPermutation(current, end)) {
				sb.setLength(0);
				for (i=0; i < len; ++i) {
					sb.append(work.get(i).get(current[i]));
				}
				a.add(sb.toString());
			}
		} else {
			a = null;
		}
		
		return a;
	}
	/**
	 * Odometer increment: current {0,2} with end {2,3} carries the last digit back to 0 and
	 * returns {1,0} with true. When the first digit reaches its end, false is returned and that
	 * digit is not reset.
	 */
	public static boolean nextPermutation(int[] current, int[] end) {
		for (int i=current.length-1; i >= 0; --i) {
			++current[i];
			if (current[i] != end[i]) {
				return true;
			} else if (i != 0){
				current[i] = 0;
			} else {
				break;
			}
		}
		return false;
	}

	/**
	 * Collects the edges of the keyed entry and of every entry mapped to it. Returns null while
	 * any map anywhere is unresolved or a contributor still has a "%" edge, so composites wait
	 * until what they depend on is resolved.
	 */
	private static ArrayList<String> getEdges(String key, FSMEntry fsmEntry[], Hashtable<String, FSMEntry>h) {
		FSMEntry fe = h.get(key);
		if (fe == null) {
			return null;
		}
		ArrayList<String> edges = new ArrayList<String>();
		ArrayList<FSMEntry> a = new ArrayList<FSMEntry>();
		
		for (FSMEntry fse : fsmEntry) {
			if (fse.map != null && fse.mappedTo == null) {
				return null;
			}
			if (fse == fe || fse.mappedTo == fe) {
				a.add(fse);
			}
		}
		for (FSMEntry fse : a) {
			if (fse.edges != null) {
				for (String edge : fse.edges) {
					edges.add(edge);
				}
			} else if (fse.edge.charAt(0) != '%') {
				edges.add(fse.edge);
			} else {
				return null;
			}
		}
		return edges;
	}
	/**
	 * Different edges are ordered case-insensitively; equal edges put the shorter target first.
	 */
	@Override
	public int compare(FSMEntry fe1, FSMEntry fe2) {
		if (!fe1.edge.equals(fe2.edge)) {
			return fe1.edge.compareToIgnoreCase(fe2.edge);
		} else if (fe1.target.length() != fe2.target.length()){
			return fe1.target.length() - fe2.target.length();
		} else {
			return 0;
		}
	}
}

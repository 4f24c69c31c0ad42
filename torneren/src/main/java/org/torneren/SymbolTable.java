/*
 * Stores one map's FSM entries by id; adding an id twice keeps the later entry, and an unknown id
 * gives null.
 */
package org.torneren;

import java.util.Hashtable;

/**
 * A map's entries by id.
 */
public class SymbolTable {
	private Hashtable<String, FSMEntry> entries = new Hashtable<String, FSMEntry>();

	public void add(FSMEntry fe) {
		entries.put(fe.id, fe);
	}

	public FSMEntry getFSMEntry(String id) {
		return entries.get(id);
	}
}

/*
 * Owns the list of buffers, a table of members by name, a table of merges, and the flags that
 * drive output. Field b points to this instance or, after initialize, to a shared Buffers, and
 * nearly all state access goes through b so several instances act on one set; symtab and si stay
 * per instance. update routes FSM entries to members through performActions. makeString and
 * appendBuffers render all buffers, add an error mark and optionally reset everything.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

public class Buffers {
	SymbolTable symtab;
	StateInfo si;
	private Hashtable<String, Member> members = new Hashtable<String, Member>();
	private ArrayList<Buffer> buffers = new ArrayList<Buffer>();
	StringBuilder sb = new StringBuilder();
	private Hashtable<String, Merge> merges = new Hashtable<String, Merge>();
	private boolean bufferReady = false;
	private boolean checkForErrors = true;
	private boolean baseFound = false;
	private boolean error = false;
	/**
	 * Target of every state read and write; equals this until initialize redirects it.
	 */
	private Buffers b;
	
	public Buffers(SymbolTable symtab, StateInfo si) {
		this.symtab = symtab;
		this.si = si;
		b = this;
	}
	public Buffers b() {
		return b;
	}
	/**
	 * After this call, addBuffer and addMerge on this instance throw, since b is no longer this.
	 */
	public void initialize(Buffers sharedBuffers) {
		b = sharedBuffers;
	}
	public Hashtable<String, Member> getMembers() {
		return b.members;
	}
	public void setCheckForErrors(boolean c) {
		b.checkForErrors = c;
	}
	public void setError(boolean error) {
		b.error = error;
	}
	public boolean getBaseFound() {
		return b.baseFound;
	}
	public void setBaseFound(boolean baseFound) {
		b.baseFound = baseFound;
	}
	public boolean getCheckForErrors() {
		return b.checkForErrors;
	}
	
	public Member getMember(String name) {
		return b.members.get(name);
	}

	public FSMEntry getFSMEntry(String id) {
		return symtab.getFSMEntry(id);
	}

	public void setErrorMark() {
		si.getResult().append(errorMark());
	}
	public void setBufferReady(boolean bufferReady) {
		b.bufferReady = bufferReady;
	}
	/**
	 * Buffers are rendered before errors are checked because Buffer.makeString sets
	 * countAdjustment and may switch off checking, both of which getError reads. An explicit error
	 * flag wins, and at most one mark is appended. Clearing resets all four flags and every
	 * member's entries.
	 */
	public String makeString(boolean clear) {
		boolean errorExists;
		b.sb.setLength(0);
		for (Buffer buffer : b.buffers) {
			b.sb.append(buffer.makeString());
		}
		if (b.error) {
			b.sb.append(errorMark());
		} else if (b.checkForErrors) {
			errorExists = false;
			for (Buffer buffer : b.buffers) {
				if (buffer.getError(b.members) != null) {
					errorExists = true;
				}
			}
			if (errorExists) {
				b.sb.append(errorMark());
			}
		}

		if (clear) {
			b.checkForErrors = true;
			b.bufferReady = false;
			b.baseFound = false;
			b.error = false;
			for (Buffer buffer : b.buffers) {
				buffer.clearEntries();
			}
		}
		return b.sb.toString();
	}
	String errorMark() {
			return String.format("[!%d]", RTF2.debug);
	}
	/**
	 * The member is found by entry key, then by class. It uses its own actions, otherwise inherits
	 * and keeps its buffer's actions. With neither, the entry replaces the buffer's init entry.
	 */
	private void performActions(FSMEntry fe) throws Exception  {
		Member member = b.members.get(fe.key);
		if (member == null) {
			// If there is no mapping, use the member of the entry's class.
			if (fe.klass == null) {
				throw new Exception(String.format("Entry %s has no <cl> child", fe.id));
			}
			member = b.members.get(fe.klass);
		}
		if (member.actions != null) {
			member.performActions(fe);
		} else{
			if (member.buffer.actions != null) {
				member.actions = member.buffer.actions;
				member.performActions(fe);
			} else {
				if (member.buffer.init != null) {
					member.removeFSMEntry(member.buffer.initfse); 
				}
				member.addFSMEntry(fe);
			}
		}
	}
	/**
	 * With conditional true, output is appended only after setBufferReady(true); unconditional
	 * calls always append and clear.
	 */
	public void appendBuffers(boolean conditional) {
		if (!conditional || b.bufferReady) {
			si.getResult().append(makeString(true));
		}
	}
	public Merge getMerge(String mergeName) {
		return b.merges.get(mergeName);
	}
	public Buffer getBuffer(String name) {
		for (Buffer bfr : b.buffers) {
			if (bfr.name.equals(name)) {
				return bfr;
			}
		}
		return null;
	}
	public void addBuffer(Buffer bfr) throws Exception {
		if (b != this) {
			throw new Exception("Adding a buffer to a shared buffer is not permitted.");
		}
		b.buffers.add(bfr);
		bfr.register(b.members);
	}
	public void addMerge(Merge merge) throws Exception {
		if (b != this) {
			throw new Exception("Adding a merge to a shared buffer is not permitted.");
		}
		b.merges.put(merge.name, merge);
	}
	/**
	 * An entry with ligature components is handled one component at a time instead of as a whole.
	 */
	public void update(FSMEntry fe) throws Exception  {
		if (fe.targets == null) {
			performActions(fe);
		} else {
			for (FSMEntry ffe : fe.targets) {
				performActions(ffe);
			}
		}
	}
}

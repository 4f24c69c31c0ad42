/*
 * Holds one named buffer from the configuration: its members, error messages, an optional initial
 * entry, a cardinality, a merge and an exists rule. It can be built from an XML wrapper that reads
 * child members and error messages itself, or from SAX attributes, with members and messages added
 * later through addMember and addErrorMessage. At output time makeString joins the member strings
 * and may rewrite them through the merge. getError then checks the counts against the required,
 * card and exists rules, and clearEntries resets the members. initialize and clearDefaultMember
 * switch the removed flag of the init entry inside the member named by that entry's class.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//<buffer name="name" init="init-mark" card="?" merge="merge" action="action" exists="a|b or a&b">
//   <member .../>*
//   <errorMessage type="type" .../>*
//</buffer>
public class Buffer {
	public String name;
	public String init;
	public FSMEntry initfse;	// the fsmEntry with id=init
	public String card;
	public Merge merge;
	public String existsString;
	public String exists[];
	public Buffers buffers;
	/**
	 * True means any one listed member satisfies exists, false means all must; stays true when no
	 * exists rule is given.
	 */
	public boolean or = true;
	/**
	 * Length change caused by the last merge; getError adds it to the member counts once and then
	 * resets it to zero.
	 */
	private int countAdjustment = 0;
	/**
	 * Reused by every makeString call, so its contents are only meaningful until the next call.
	 */
	StringBuilder sb = new StringBuilder();
	/**
	 * Exists text collected piece by piece through accumulateContent before it is parsed.
	 */
	private String accumulatedExistsString = null;
	
	public ActionType actions[];
	public ArrayList<Member> members = new ArrayList<Member>();
	public Hashtable<String, ErrorMessage> errorMessages = new Hashtable<String, ErrorMessage>();
	
	/**
	 * The init attribute must name an entry the symbol table knows, or construction fails; merge
	 * names are looked up in the owning Buffers, and actions are parsed by Member.parseActions.
	 */
	public Buffer(Buffers buffers, XML doc) throws Exception {
		this.buffers = buffers;
		this.name = doc.getAttribute("name");
		this.init = doc.getOptionalAttribute("init", null);
		if (this.init != null) {
			this.initfse = buffers.getFSMEntry(this.init);
			if (this.initfse == null) {
				throw new Exception(String.format("buffer.init (%s) not found", this.init));
			}
		}
		this.card = doc.getOptionalAttribute("card", null);
		String mergeValue = doc.getOptionalAttribute("merge", null);
		if (mergeValue != null) {
			this.merge = buffers.getMerge(mergeValue);
		}
		String actionValue = doc.getOptionalAttribute("action", null);
		if (actionValue != null) {
				this.actions = Member.parseActions(actionValue);
		}
		// Exists is read as a value rather than an attribute; a null result leaves exists unset.
		this.existsString = doc.getOptionalValue("exists", null);
		parseExistsString(this.existsString);
		
		NodeList nl = doc.getRelativeNodeList("member");
		for (int i=0; i < nl.getLength(); ++i) {
			// Pushing the child node first makes the Member read its attributes relative to that
			// child; popNode restores the buffer node for the next iteration.
			doc.pushNode(nl.item(i));
			this.members.add(new Member(this, doc));
			doc.popNode();
		}
		nl = doc.getRelativeNodeList("errorMessage");
		for (int i=0; i < nl.getLength(); ++i) {
			doc.pushNode(nl.item(i));
			addErrorMessage(new ErrorMessage(doc));
			doc.popNode();
		}
	}
	
	/**
	 * The first piece replaces null, later pieces are appended, so "a|" then "b" yields "a|b".
	 */
	public void accumulateContent(String s) {
		if (accumulatedExistsString == null)
			accumulatedExistsString = s;
		else
			accumulatedExistsString = accumulatedExistsString + s;
	}
	
	public void parseAccumulatedExistsString() {
		parseExistsString(accumulatedExistsString);
	}
	
	/**
	 * "|" is tested before "&", so "a|b&c" splits into "a" and "b&c" with or true; "x&y" gives
	 * ["x","y"] with or false; a bare name becomes a one-element array. A null input leaves exists
	 * and or untouched.
	 */
	public void parseExistsString(String s) {
		if (s != null) {
			if (s.contains("|")) {
				this.exists = s.split("\\|");
				this.or = true;
			} else if (s.contains("&")) {
				this.exists = s.split("\\&");
				this.or = false;			
			} else {
				this.exists = new String[1];
				this.exists[0] = s;
				this.or = true;
			}
		}
	}
	/**
	 * Mirrors the XML constructor but wraps action parse errors in SAXException and parses exists
	 * inline with the same rules as parseExistsString.
	 */
	public Buffer(Buffers buffers, Attributes atts) throws SAXException {
		this.buffers = buffers;
		this.name = atts.getValue("name");
		
		this.init = atts.getValue("init");
		if (this.init != null) {
			this.initfse = buffers.getFSMEntry(this.init);
			if (this.initfse == null) {
				throw new SAXException(String.format("buffer.init (%s) not found", this.init));
			}
		}
		this.card = atts.getValue("card");
		String mergeValue = atts.getValue("merge");
		if (mergeValue != null) {
			this.merge = buffers.getMerge(mergeValue);
		}
		String actionValue = atts.getValue("action");
		if (actionValue != null) {
			try {
				this.actions = Member.parseActions(actionValue);
			} catch (Exception e) {
				throw new SAXException(e.getMessage());
			}
		}
		this.existsString = atts.getValue("exists");
		if (this.existsString != null) {
			if (this.existsString.contains("|")) {
				this.exists = this.existsString.split("\\|");
				this.or = true;
			} else if (this.existsString.contains("&")) {
				this.exists = this.existsString.split("\\&");
				this.or = false;			
			} else {
				this.exists = new String[1];
				this.exists[0] = this.existsString;
				this.or = true;
			}
		}
	}
	public void addMember(Member member) {
		this.members.add(member);
	}
	/**
	 * Messages are keyed by type, so a later message with the same type replaces the earlier one.
	 */
	public void addErrorMessage(ErrorMessage errorMessage) {
		this.errorMessages.put(errorMessage.type, errorMessage);
	}
	public void clearEntries() {
		for (Member member : this.members) {
			member.clearEntries();
		}
	}
	/**
	 * The merge is only tried when the joined text has more than one character. If the merge turns
	 * raw "AE" into "O", countAdjustment becomes -1, and any nonzero change turns off error
	 * checking in the shared Buffers. A null merge result returns the raw text and leaves
	 * countAdjustment as it was.
	 */
	public String makeString() {
		String result;
		sb.setLength(0);
		for (Member member : this.members) {
			sb.append(member.makeString());
		}
		if (this.merge != null && sb.length() > 1) {
			result = merge.getMergedValue(sb.toString());
			if (result != null) {
				this.countAdjustment = result.length() - sb.length();
				if (this.countAdjustment != 0) {
					this.buffers.setCheckForErrors(false);
				}
				return result;
			}
		}
		return sb.toString();
	}
	public void register(Hashtable<String, Member> h) {
		for (Member m : this.members) {
			m.register(h);
		}
	}
	/**
	 * Returns null when checking is off or no rule is broken. Missing required members are only
	 * reported if something is present, so an empty buffer passes. With card "?" and two members
	 * each counting 1, count is 2 and the cardinality message is returned.
	 */
	public String getError(Hashtable<String, Member> h) {
		if (this.buffers.getCheckForErrors()) {
			int count;
			boolean requiredSatisfied = true;
			count = countAdjustment;
			this.countAdjustment = 0;
			for (Member m : this.members) {
				count += m.count;
				if (m.required && m.count == 0) {
					requiredSatisfied = false;
				}
			}
			if (!requiredSatisfied && count > 0) {
				return String.format("no required member");
			}
			
			if (this.card != null && this.card.equals("?") && count > 1) {
				return String.format("name buffer has %d characters. Must have exactly 1.", count);
			}
			// Exists is only enforced when the buffer holds something.
			if (this.exists != null && count > 0) {
				// "|" needs one present member, "&" needs all of them
				boolean okay = !or;
				for (String s : this.exists) {
					Member m = h.get(s);
					// A member counts as present if it has entries or a nonzero count; an unregistered
					// one is absent.
					if (m != null && (m.count > 0 || m.fsmEntry.size() > 0)) {
						if (or) {
							okay = true;
							break;
						}
					} else if (!or) {
						okay = false;
						break;
					}
				}
				if (!okay) {
					return String.format("buffer %s does not satisfy %s", name, existsString);
				}
			}
		}
		return null;
	}
	/**
	 * Requires init to be set when every member is empty, because initfse.klass is used. If the
	 * init entry is already in that member's list it is only unmarked; otherwise it is added
	 * first.
	 */
	public void initialize() throws Exception {
		int count = 0;
		for(Member m : members) {
			count += m.getEntryCount();
		}
		if (count == 0) {
			Member m = buffers.getMember(initfse.klass);
			for (FSMEntry fe : m.fsmEntry) {
				if (fe == this.initfse) {
					fe.removed = false;  // restore 
					return;
				}
			}
			m.addFSMEntry(initfse);
			initfse.removed = false;	// restore 
		}
	}
	/**
	 * Any entry other than the init entry in the init class's member sets the shared error flag;
	 * the init entry is then marked removed either way.
	 */
	public void clearDefaultMember() throws Exception  {
		if (initfse != null) {
			Member m = this.buffers.getMembers().get(initfse.klass);
			if (m != null) {
				for (FSMEntry fe : m.fsmEntry) {
					if (fe != initfse) {
						this.buffers.setError(true);
						break;
					}
				}
			}
			initfse.removed = true;
		} else {
			throw new Exception ("Buffer has no default member");
		}
	}
}

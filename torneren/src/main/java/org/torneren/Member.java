/*
 * Holds one member read from an XML element or from SAX attributes: its id, optional init and map
 * names, required flag and action list, plus the transition entries it collects. performActions
 * runs the actions in order against the shared object reached through buffer.buffers.b(). The
 * append and error actions call addFSMEntry; if none of them did, the entry is added once at the
 * end. addFSMEntry resolves map to another member on first use and stores entries there instead.
 * makeString joins the targets of entries not marked removed.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Member 
{
	public String id;
	public String init;
	public String map;

	/**
	 * Resolved lazily in addFSMEntry; map is then set to null so the lookup happens at most once.
	 */
	public Member mappedTo;

	public boolean required;

	public ArrayList<FSMEntry> fsmEntry = new ArrayList<FSMEntry>();

	/**
	 * Stays null when the element has no action attribute.
	 */
	public ActionType[] actions;

	public Buffer buffer;

	private Buffer initbuffer;


	public Member(Buffer buffer, XML doc) throws Exception
	{
		this.id = doc.getAttribute("id");
		this.init = doc.getOptionalAttribute("init", null);
		this.map = doc.getOptionalAttribute("map", null);
		// True only when the attribute equals y in either case; the default is "n".
		this.required = doc.getOptionalAttribute("required","n").toLowerCase().equals("y");

		String action = doc.getOptionalAttribute("action",null);
		if (action != null)
			this.actions = parseActions(action);

		this.buffer = buffer;
	}
	
	public Member(Buffer buffer, Attributes atts) throws SAXException
	{
		this.id = atts.getValue("id");
		this.init = atts.getValue("init");
		this.map = atts.getValue("map");
		
		// SAX returns null for an absent attribute, which is treated as not required.
		String value = atts.getValue("required");
		
		if (value == null)
			this.required = false;
		else
			this.required = value.toLowerCase().equals("y");
		
		String action = atts.getValue("action");
		
		if (action != null)
		{
			try
			{
				actions = parseActions(action);
			}
			catch(Exception ex)
			{
				// Rethrown as SAXException for SAX callers; only the message is kept.
				throw new SAXException(ex.getMessage());
			}
		}
			
		this.buffer = buffer;
	}
	
	private boolean error = false;
	/**
	 * Reset by performActions and set by addFSMEntry, so the final check knows whether any action
	 * added the entry.
	 */
	private boolean entryAdded = false;
	
	public void addFSMEntry(FSMEntry fe) throws Exception 
	{
		// Set before the empty-target return, so an entry with an empty target still counts as
		// added and is not added a second time.
		entryAdded = true;
		
		if (fe.target.length()==0)
			return;
		
		// A map name that b() cannot resolve throws; once it resolves, all later entries go to the
		// mapped member.
		if (map != null && mappedTo == null)
		{
			mappedTo = buffer.buffers.b().getMember(map);
			
			if (mappedTo == null)
				throw new Exception(String.format("Member %s does not exists",map));
			
			map = null;
		}
		
		Member targetMember = this;
		
		if (mappedTo != null)
		{
			targetMember = mappedTo;
		}
		
		// An independent entry marks the base as found; a dependent entry seen before any base
		// sets the error flag.
		if (!fe.dependant)
			buffer.buffers.b().setBaseFound(true); 
		else
		{
			if (!buffer.buffers.b().getBaseFound())
			{
				buffer.buffers.b().setError(true);
			}
		}
		
		if (fe.target.length()>0)
		{
			// A zero-width entry already present (found by equals) prints a warning and is
			// skipped; any other entry is appended even if repeated. count grows on this member
			// even when the entry goes to mappedTo.
			if (fe.zeroWidth && targetMember.fsmEntry.contains(fe))
				System.out.format("Warning duplicate %s not transcoded\n", TextFormatter.charToSlashU(fe.edge));
			else
			{
				count++;
					
				targetMember.fsmEntry.add(fe);
			}
		}
	}


	public boolean removeFSMEntry(FSMEntry fe) 
	{
		for (FSMEntry fse : fsmEntry)
		{
			// Matches by identity; returning right after the removal keeps the for-each loop from
			// going on over the changed list, and count is reset to the list size.
			if (fse == fe)
			{
				fsmEntry.remove(fe);
				count = fsmEntry.size();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike count, this skips entries flagged removed.
	 */
	public int getEntryCount()
	{
		int cnt = 0;
		
		for (FSMEntry fe : fsmEntry)
		{
			if (!fe.removed)
				cnt++;
		}
		
		return cnt;
	}
	
	public void clearEntries()
	{
		count = 0;

		// Clears the removed flag on the buffer's init entry so it is live again.
		if (buffer.initfse != null)
			buffer.initfse.removed = false;

		fsmEntry.clear();
	}
	
	int count;
	/**
	 * Reused by makeString; setLength(0) drops the previous result.
	 */
	StringBuilder sb = new StringBuilder();
	
	public String makeString()
	{
		sb.setLength(0);
		
		for(FSMEntry fe : fsmEntry)
		{
			if (!fe.removed)
			{
				// Example: entries "a" (removed), "b", and "c" whose mappedTo has target "x" yield
				// "bx".
				if (fe.mappedTo != null)
					sb.append(fe.mappedTo.target);
				else
					sb.append(fe.target);
			}
		}
		
		return sb.toString();
	}

	public void register(Hashtable<String, Member> h) 
	{
		h.put(id, this);
	}

	/**
	 * Example: "!,^" gives APPEND_BUFFER then INITIALIZE. Tokens are matched exactly, so " !" or
	 * an empty string throws. split drops trailing empty tokens, so "!,," gives one action.
	 */
	public static ActionType[] parseActions(String action) throws Exception 
	{
		//
		// comma separated list of: !,!!,?,|,-,x,^
		//
			String[] f = action.split(",");

			ActionType[] a = new ActionType[f.length];

			int i=0;

			for (String s : f)
			{
				if (s.equals("!"))
					a[i++] = ActionType.APPEND_BUFFER;
				else if (s.equals("!!"))
					a[i++] = ActionType.APPEND_BUFFER_2;
				else if (s.equals("?"))
					a[i++] = ActionType.APPEND_BUFFER_CONDITIONAL;
				else if (s.equals("|"))
					a[i++] = ActionType.SET_BUFFER_READY;
				else if (s.equals("-"))
					a[i++] = ActionType.CLEAR_BUFFER;
				else if (s.equals("x"))
					a[i++] = ActionType.ERROR;
				else if (s.equals("^"))
					a[i++] = ActionType.INITIALIZE;
				
				else throw new Exception(String.format("Unknown command: %s",s));
	}
	
			return a;
	}

	void performActions(FSMEntry fe) throws Exception 
	{
		entryAdded = false;
		
		for (ActionType at : actions)
		{
			switch(at)
			{
			
			case APPEND_BUFFER:
				buffer.buffers.b().appendBuffers(false);
				addFSMEntry(fe);
				break;
				
			case APPEND_BUFFER_2:
				// Appends the buffers both before and after the entry is added.
				buffer.buffers.b().appendBuffers(false);
				addFSMEntry(fe);
				buffer.buffers.b().appendBuffers(false);
				break;
				
			case APPEND_BUFFER_CONDITIONAL:
				buffer.buffers.b().appendBuffers(true);
				addFSMEntry(fe);
				break;
				
			case SET_BUFFER_READY:
				buffer.buffers.b().setBufferReady(true);
				break;
				
			case CLEAR_BUFFER:
				
				// Clearing adds no entry, so unless another action added it, the entry is added
				// after the loop.
				buffer.clearDefaultMember();
				
				buffer.buffers.b().setBufferReady(false);
				
				break;
				
			case INITIALIZE:
				
				// The init buffer is looked up once and cached; if it is not found, the action
				// throws.
				if (initbuffer==null)
					initbuffer =buffer.buffers.b().getBuffer(init);
				
				if (initbuffer == null)
					throw new Exception(String.format("init buffer %s not found", init));
				
				initbuffer.initialize();
				break;
				
			case ERROR:
				// Error checking is off while the entry is added between two appends, then
				// switched back on before the error mark is set.
				buffer.buffers.b().setCheckForErrors(false);
				buffer.buffers.b().appendBuffers(false);
				addFSMEntry(fe);
				buffer.buffers.b().appendBuffers(false);
				buffer.buffers.b().setCheckForErrors(true);
				buffer.buffers.b().setErrorMark();
				break;
				
			default:
				break;
			
			}
		}
		
		if (!entryAdded)
			addFSMEntry(fe); //add the transition if no action has added it
	}
}

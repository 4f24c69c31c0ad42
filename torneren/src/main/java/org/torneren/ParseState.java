/*
 * Keeps a stack of string maps, one per open group, so values set inside a group vanish when it is
 * popped. Key lookups search from the top level down, so an inner value hides an outer one.
 * Handles are stack indexes that let callers read or rewrite one level, and they stay valid only
 * until that level is popped.
 */
package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

public class ParseState 
{
	private ArrayList<Hashtable<String,String>> state = new ArrayList<Hashtable<String,String>>();

	public void pushState(String groupType)
	{
		state.add(new Hashtable<String,String>());
		
		try
		{
			if (groupType != null)
				addControlWord("_groupType",groupType);
		}
		catch(Exception ex)
		{
			//ignore error
		}
	}

	public void popState()
	{
		int last = state.size() - 1;

		if (last >= 0)
			state.remove(last);
	}
	
	public Hashtable<String,String> peekState()
	{
		// Throws IndexOutOfBoundsException when the stack is empty.
		return state.get(state.size()-1);
	}
 
	public void addControlWord(String controlWord, String value) throws Exception
	{
		int last = state.size() - 1;

		if (last >= 0)
		{
			// null is stored as "", since Hashtable rejects null values.
			state.get(last).put(controlWord, value==null?"":value);
		}
		else
			throw new Exception("Parse stack is empty.");
	}

	public String get(String controlWord)
	{
		for (int i=state.size()-1; i>=0; i--)
		{
			String value = state.get(i).get(controlWord);

			if (value!=null)
				return value;
		}

		return null;
	}
	
	public String get(Hashtable<String,String> pst, int startHandle, String controlWord)
	{
		String value = pst.get(controlWord);
		
		// pst is checked first; any startHandle of 0 or more only enables a scan of the whole
		// stack from the top.
		if (value == null && startHandle >= 0)
		{
			for (int i=state.size()-1; i>=0; i--)
			{
				value = state.get(i).get(controlWord);
	
				if (value!=null)
					return value;
			}
		}
		
		return value;
	}
	
	public int getCurrentHandle()
	{
		// Returns -1 for an empty stack, so loops from the handle down to 0 then run zero times.
		return state.size() - 1;
	}
	
	public String get(String key, int handle)
	{
		if (handle >= 0 && handle < state.size())
			return state.get(handle).get(key);
		else
			return null;
	}
	
	public void update(String key, String value, int handle) throws Exception
	{
		if (handle >= 0 && handle < state.size())
			state.get(handle).put(key, value);
		else
			throw new Exception(String.format("Illegal handle: %d",handle));
	}
}

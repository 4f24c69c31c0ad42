package org.torneren;

import java.util.ArrayList;

/**
 * Tracks which of a fixed set of entries are present, with one default entry that yields to any
 * other.
 */
public class BufferChars {
	public FSMEntry defaultEntry;  // An entry in this buffer that is not set when another buffer char is present
	public BufferChar bcs[];
	public BufferChars(ArrayList<FSMEntry> fes, FSMEntry defaultEntry) throws Exception {
		int len = fes.size();
		this.bcs = new BufferChar[len];
		for (int i = 0; i < len; ++i) {
			FSMEntry fe = fes.get(i);
			this.bcs[i] = new BufferChar(fe, false);
		}
		this.defaultEntry = defaultEntry;
	}
	/**
	 * Returns 1 if the entry was marked present, 0 if not found or if the default was refused
	 * because another char is present.
	 */
	public int updateBufferChars(FSMEntry fe) throws Exception {
		int numUpdated = 0;

		if (fe == defaultEntry) {
			// Loop through my buffer chars to see if anyone else is present
			for (BufferChar bc : bcs) {
				if (bc.present) {
					// If present, we don't ever update the default value
					return 0;
				}
			}
		}
		
		// Mark the first matching buffer char as present
		for (BufferChar bc : bcs) {
			if (bc.fe == fe) {
				bc.present = true;
				++numUpdated;
				break;
			}
		}
		return numUpdated;
	}
	public void remove(FSMEntry fe) {
		for (BufferChar bc : bcs) {
			if (bc.fe == fe) {
				bc.present = false;
				return;
			}
		}
	}
	public void clear() {
		for (BufferChar bc : bcs) {
			bc.present = false;
		}		
	}
	/**
	 * Returns true only when the entry was present and is now cleared.
	 */
	public boolean clear(FSMEntry fe) {
		for (BufferChar bc : bcs) {
			if (bc.fe == fe) {
				if (bc.present) {
					bc.present = false;
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	public int resetPresent() {
		int count = 0;
		for (BufferChar bc : bcs) {
			if (bc.present) {
				++count;
				bc.present = false;
			}
		}
		return count;
	}
	/**
	 * Builds the present targets in order and then clears all presence flags.
	 */
	public String makeString() {
	     StringBuilder sb = new StringBuilder(); 
	     String result;
	     boolean found = false;
	     for (BufferChar bc : bcs) {
	    	 if (bc.present) {
	    		 sb.append(bc.fe.target);
	    		 found = true;
	    	 }
	     }
	     result = sb.toString();
	     if (found) {
	    	 if (resetPresent() == 1) {
	    		 result = sb.toString();
	    	 } else {
	    		 // Two present chars combine only for these pairs, in either order; any other mix
	    		 // gets "!" appended.
	    		 if (result.equals("AE") || result.equals("EA")) result = "O";
	    		 else if (result.equals("Ae") || result.equals("eA")) result = "o";
	    		 else {
	    			 result += "!";
	    			 System.out.format("!!!!!%d:%s\n", RTF2.debug, result);
	    		 }
	    	 }
	    }
	    return result;
	}	
}

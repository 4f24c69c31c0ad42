/*
 * One FSMEntry together with a present flag, both public and set by the constructor.
 */
package org.torneren;

public class BufferChar {
	public FSMEntry fe;
	public boolean present;

	public BufferChar(FSMEntry fe, boolean present) {
		this.fe = fe;
		this.present = present;
	}
}

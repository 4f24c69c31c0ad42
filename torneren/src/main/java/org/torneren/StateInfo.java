package org.torneren;

/**
 * Holds the output that an FSM writes, shared by FSMs that share their state.
 */
public class StateInfo {
	private StringBuilder result = new StringBuilder();

	/**
	 * Returns the live builder, so appends land in the shared output.
	 */
	public StringBuilder getResult() {
		return result;
	}
}

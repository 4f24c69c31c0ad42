/*
 * Pairs an output StringBuilder with its Buffers; it carries no logic.
 */
package org.torneren;

public class BufferInfo {
	public StringBuilder resultBuffer;
	public Buffers buffers;
}

package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Reads each byte as the char of that value 0-255, as 8-bit font encodings need.
 */
public class RawDecoder extends CharsetDecoder {
	public RawDecoder() {
		super(StandardCharsets.ISO_8859_1, 1f, 1f);
	}

	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
		while (in.hasRemaining()) {
			if (!out.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}
			// Masking with 0xff undoes sign extension, so byte 0xE9 becomes char 233 rather than
			// 0xFFE9.
			out.put((char) (in.get() & 0xff));
		}
		return CoderResult.UNDERFLOW;
	}
}

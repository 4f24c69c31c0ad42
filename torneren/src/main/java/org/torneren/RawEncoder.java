package org.torneren;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Writes each char 0-255 as the one byte of that value, as 8-bit font encodings need.
 */
public class RawEncoder extends CharsetEncoder {
	public RawEncoder() {
		super(StandardCharsets.ISO_8859_1, 1f, 1f);
	}

	@Override
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
		while (in.hasRemaining()) {
			// Peeks without advancing, so on a char above 255 the position stays on it for the
			// caller's error action.
			if (in.get(in.position()) > 255) {
				return CoderResult.unmappableForLength(1);
			}
			if (!out.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}
			// Chars 0-255 fit one byte exactly.
			out.put((byte) in.get());
		}
		return CoderResult.UNDERFLOW;
	}
}

/*
 * Each method wraps a file stream in a buffered reader or writer, and the caller owns the result
 * and must close it. Whole files are read as bytes mapped one to one onto chars.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Readers and writers are UTF-8 unless a raw coder is given; a null coder means UTF-8.
 */
public class IOAssistance {
	/**
	 * RTF is byte text, so each byte becomes one char of the same value.
	 */
	public static String readEntireFile(String fileName) throws Exception {
		// ISO-8859-1 maps bytes 0-255 onto chars of the same value, so no byte fails to decode,
		// and a RawEncoder writes the same bytes back.
		return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.ISO_8859_1);
	}

	public static BufferedWriter openWriter(String fileName) throws Exception {
		return openWriter(fileName, StandardCharsets.UTF_8);
	}

	public static BufferedWriter openWriter(String fileName, Charset charset) throws Exception {
		// FileOutputStream truncates an existing file before writing.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), charset));
	}

	public static BufferedWriter openWriter(String fileName, RawEncoder encoder) throws Exception {
		if (encoder == null) {
			return openWriter(fileName);
		}
		// A CharsetEncoder reports unmappable input by default, so a char above 255 makes the
		// write throw instead of being replaced.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoder));
	}

	public static BufferedReader openReader(String fileName) throws Exception {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
	}

	public static BufferedReader openReader(String fileName, RawDecoder decoder) throws Exception {
		if (decoder == null) {
			return openReader(fileName);
		}
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), decoder));
	}
}

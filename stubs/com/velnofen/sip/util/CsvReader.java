/* Stand-in for the maker's platform class com.velnofen.sip.util.CsvReader. */
package com.velnofen.sip.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
	private final Reader reader;

	public CsvReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Reads one line and splits it on the commas that are not inside double quotes. The fields keep
	 * their quotes and spaces. At the end of the input it returns null.
	 */
	public List readRecord() throws IOException {
		List record = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int c = reader.read();
		if (c < 0) return null;
		for (; c >= 0 && (quoted || c != '\n'); c = reader.read()) {
			if (c == '"') quoted = !quoted;
			if (c == ',' && !quoted) {
				record.add(field.toString());
				field.setLength(0);
			} else if (c != '\r' || quoted) {
				field.append((char) c);
			}
		}
		record.add(field.toString());
		return record;
	}
}

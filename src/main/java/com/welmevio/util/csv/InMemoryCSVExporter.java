/*
 * Holds a CSV table in memory: a header list of columns and a list of row arrays. Rows come from
 * addRow, or are built cell by cell through addRowEntryByColumnName, which writes into the row
 * held in current until nextRow or clearData ends it. toText renders the header and rows as comma
 * separated lines, and each export variant encodes that text as UTF-8 and writes it to its target.
 * load reads a file back, using its first line as the header and each later non-empty line as a
 * row of Strings; subclasses supply fromString to turn names into columns.
 */
package com.welmevio.util.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A CSVExporter that holds the table in memory. Subclasses map column names to columns
 * (fromString). Values are written with toString(), separated by ','.
 */
public abstract class InMemoryCSVExporter implements CSVExporter {

	private static final char SEPARATOR = ',';

	/**
	 * The position of a column in this list is its cell index in every row built by column, found
	 * with indexOf, so column objects must compare equal by equals.
	 */
	private final List<CSVHeader> header = new ArrayList<CSVHeader>();
	private final List<Object[]> rows = new ArrayList<Object[]>();
	/**
	 * The row that column entries go into; when not null it is always the last element of rows,
	 * since only addRow and addRowEntryByColumnName set it and both put it last. Null means the
	 * next entry starts a new row.
	 */
	private Object[] current;

	public void addHeader(String[] names) {
		header.clear();
		for (String n : names)
			header.add(fromString(n.trim()));
	}

	public void addHeader(Collection<CSVHeader> columns) {
		header.clear();
		header.addAll(columns);
	}

	public List<CSVHeader> getHeader() {
		return header;
	}

	public boolean hasHeader() {
		return !header.isEmpty();
	}

	public void addRow(Object[] row) {
		rows.add(row);
		current = row;
	}

	public void nextRow() {
		current = null;
	}

	public void addRowEntryByColumnName(CSVHeader column, Object value) {
		int i = header.indexOf(column);
		// A column not in the header is ignored without error.
		if (i < 0)
			return;
		// The row is replaced by a header sized copy when it is shorter than the header. For
		// example, with a 3 column header, an addRow of 2 values followed by an entry in column 2
		// copies the two values into a new array of 3 and puts it in place of the last row.
		if (current == null || current.length < header.size()) {
			Object[] row = new Object[header.size()];
			if (current != null) {
				System.arraycopy(current, 0, row, 0, current.length);
				rows.set(rows.size() - 1, row);
			} else
				rows.add(row);
			current = row;
		}
		current[i] = value;
	}

	public void addRowEntryByColumnName(CSVHeader column, int value) {
		addRowEntryByColumnName(column, (Object) value);
	}

	public void addRowEntryByColumnName(CSVHeader column, long value) {
		addRowEntryByColumnName(column, (Object) value);
	}

	public void addRowEntryByColumnName(CSVHeader column, byte[] value) {
		addRowEntryByColumnName(column, value, 0, value == null ? 0 : value.length);
	}

	public void addRowEntryByColumnName(CSVHeader column, byte[] value, int offset, int length) {
		// ISO-8859-1 maps each byte to one char from 0 to 255, so offset and length count bytes
		// exactly; on export, chars above 127 become two UTF-8 bytes.
		addRowEntryByColumnName(column, value == null ? null : new String(value, offset, length, StandardCharsets.ISO_8859_1));
	}

	public void addRowEntryByColumnName(Object value, CSVHeader column) {
		addRowEntryByColumnName(column, value);
	}

	public void addRowEntryByColumnName(int value, CSVHeader column) {
		addRowEntryByColumnName(column, (Object) value);
	}

	public void addRowEntryByColumnName(long value, CSVHeader column) {
		addRowEntryByColumnName(column, (Object) value);
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public int getLength() {
		return rows.size();
	}

	public void clearData() {
		rows.clear();
		current = null;
	}

	/** The table as CSV text. */
	protected String toText(boolean exportHeader) {
		StringBuilder sb = new StringBuilder();
		// Column names come from each column's toString().
		if (exportHeader && hasHeader()) {
			for (int i = 0; i < header.size(); i++) {
				if (i > 0)
					sb.append(SEPARATOR);
				sb.append(header.get(i));
			}
			sb.append('\n');
		}
		// Each line has as many fields as its row array, so rows of different lengths give lines
		// of different lengths; null cells become empty fields, and values are written with no
		// quoting.
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0)
					sb.append(SEPARATOR);
				if (row[i] != null)
					sb.append(row[i]);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public void export(File file) throws IOException {
		export(file, false, true);
	}

	public void export(File file, boolean append, boolean exportHeader) throws IOException {
		// append decides whether the file is truncated, while exportHeader still decides the
		// header, so appending with exportHeader true writes another header line.
		try (OutputStream out = new FileOutputStream(file, append)) {
			export(out, append, exportHeader);
		}
	}

	public int export(OutputStream out, boolean append, boolean exportHeader) throws IOException {
		// append plays no part here: the bytes go wherever the stream is.
		byte[] b = toText(exportHeader).getBytes(StandardCharsets.UTF_8);
		out.write(b);
		return b.length;
	}

	public int export(RandomAccessFile file, boolean append, boolean exportHeader) throws IOException {
		byte[] b = toText(exportHeader).getBytes(StandardCharsets.UTF_8);
		// Appending writes at the end of the file; otherwise the file is emptied first, so no
		// older bytes remain past the new text.
		if (append)
			file.seek(file.length());
		else {
			file.seek(0);
			file.setLength(0);
		}
		file.write(b);
		return b.length;
	}

	public int export(ByteBuffer buffer, boolean append, boolean exportHeader) {
		byte[] b = toText(exportHeader).getBytes(StandardCharsets.UTF_8);
		// When not appending, clear() moves the position back to 0 and the limit to the capacity;
		// put then throws BufferOverflowException if the text does not fit in the remaining space.
		if (!append)
			buffer.clear();
		buffer.put(b);
		return b.length;
	}

	public void load(File file, boolean append) throws IOException {
		// The header is replaced by the file's first line whatever append says; an empty file
		// returns early and leaves the header as it was.
		if (!append)
			clearData();
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String line = r.readLine();
			if (line == null)
				return;
			// The limit -1 keeps trailing empty fields, so "a,b," gives three names. Names are
			// trimmed by addHeader, but row values are kept as read, untrimmed.
			addHeader(line.split(String.valueOf(SEPARATOR), -1));
			while ((line = r.readLine()) != null) {
				if (line.length() > 0)
					addRow(line.split(String.valueOf(SEPARATOR), -1));
			}
		}
		// addRow has left current on the last loaded row; clearing it makes the next entry start a
		// new row instead of writing into that one.
		current = null;
	}
}

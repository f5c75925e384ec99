package com.welmevio.util.csv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Builds a CSV table row by row, with values placed by column, and writes or reads it.
 */
public interface CSVExporter {

	/** A column of the table; its toString() is the column name. */
	public interface CSVHeader {
	}

	/** The column named s. */
	CSVHeader fromString(String s);

	void addHeader(String[] names);

	void addHeader(Collection<CSVHeader> columns);

	List<CSVHeader> getHeader();

	boolean hasHeader();

	/** Adds a row; entries set by column go to it until nextRow(). */
	void addRow(Object[] row);

	/** Closes the current row: the next entry starts a new one. */
	void nextRow();

	void addRowEntryByColumnName(CSVHeader column, Object value);

	void addRowEntryByColumnName(CSVHeader column, int value);

	void addRowEntryByColumnName(CSVHeader column, long value);

	/** The bytes (ASCII text) as the value. */
	void addRowEntryByColumnName(CSVHeader column, byte[] value);

	void addRowEntryByColumnName(CSVHeader column, byte[] value, int offset, int length);

	void addRowEntryByColumnName(Object value, CSVHeader column);

	void addRowEntryByColumnName(int value, CSVHeader column);

	void addRowEntryByColumnName(long value, CSVHeader column);

	List<Object[]> getRows();

	/** Number of rows held. */
	int getLength();

	void clearData();

	void export(File file) throws IOException;

	void export(File file, boolean append, boolean exportHeader) throws IOException;

	int export(OutputStream out, boolean append, boolean exportHeader) throws IOException;

	int export(RandomAccessFile file, boolean append, boolean exportHeader) throws IOException;

	int export(ByteBuffer buffer, boolean append, boolean exportHeader) throws IOException;

	/** Reads a CSV file whose first line names the columns; append keeps the rows held. */
	void load(File file, boolean append) throws IOException;
}

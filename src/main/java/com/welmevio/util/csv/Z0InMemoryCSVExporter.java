package com.welmevio.util.csv;

/**
 * The in memory CSV exporter used by the exporters that fill rows with byte[] values in place
 * (addRowEntryByColumnName(column, bytes, offset, length) then nextRow()).
 */
public abstract class Z0InMemoryCSVExporter extends InMemoryCSVExporter {
}

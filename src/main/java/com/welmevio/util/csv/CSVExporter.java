package com.welmevio.util.csv;

public class CSVExporter {
	public interface CSVHeader {}
}

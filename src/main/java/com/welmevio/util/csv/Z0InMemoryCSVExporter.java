package com.welmevio.util.csv;

public class Z0InMemoryCSVExporter {
}

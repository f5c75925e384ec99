package com.welmevio.util.csv;

public class InMemoryCSVExporter {
}

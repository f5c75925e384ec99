package com.welmevio.spec.reader;

public class ReaderManager {
}

package com.welmevio.util.sql;

public class SQLUtil {
}

package com.welmevio.util.sql;

public class AliasesStatement {
}

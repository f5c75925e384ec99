package com.welmevio.spec.filter;

public class EPCBasedTagFilter {

}

package com.welmevio.spec.filter;

public abstract class TagFilterSupport {

}

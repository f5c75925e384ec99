package com.welmevio.spec.filter;

public interface TagXFilter {

}

package com.welmevio.spec.message;

public interface HiTagMessage {

}

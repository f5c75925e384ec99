package com.welmevio.spec.protocol;

public interface EpcGen2Configuration {

}

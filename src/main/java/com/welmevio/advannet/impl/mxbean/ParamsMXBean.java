/*
 * Management interface for listing parameter ids and device ids, and for reading or changing one
 * parameter of one device as a string.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.framework.spec.ParamException;

import java.util.Set;

public interface ParamsMXBean {
    Set<String> retrieveIds();
    
    Set<String> retrieveDeviceIds();
    
    String retrieveParam(String deviceId, String paramId)
            throws ParamException;
    
    boolean changeParam(String deviceId, String paramId, String param)
            throws ParamException;
}

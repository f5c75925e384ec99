/*
 * Base for the parameter MXBeans. A subclass passes an enum class whose constants implement Param.
 * Every read and write first resolves the device id to a Device and the parameter name to one of
 * those constants, and then delegates to the device.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.device.Device;
import com.welmevio.util.DeviceUtil;

import java.util.HashSet;
import java.util.Set;

import net.ihg.util.EnumUtil;

public abstract class ParamsMXBeanImpl implements ParamsMXBean{
    private Class<? extends Enum> clazz;

    public ParamsMXBeanImpl(Class<? extends Enum> clazz) {
        this.clazz = clazz;
    }
    
    @Override
    public Set<String> retrieveIds() {
        // Parameter ids are derived from the enum class given by the subclass.
        return EnumUtil.toSet(clazz);
    }

    @Override
    public Set<String> retrieveDeviceIds() {
        // The ids are copied into a new HashSet, so each call returns a separate set.
        return new HashSet<String>(DeviceUtil.getAllDeviceIds());
    }

    @Override
    public String retrieveParam(String deviceId, String paramId) throws ParamException {
        Device d = DeviceUtil.getDeviceByID(deviceId);
        if (d != null){
            // The cast requires the enum constants to implement Param. An unknown name gives null
            // and ends in the null return below.
            Param dp = (Param) EnumUtil.getEnumForString(clazz, paramId);
            if (dp != null){
                Object value = d.getParameter(dp);
                // Null is returned both when the device has no value and when the device or
                // parameter cannot be resolved, so callers cannot tell these cases apart.
                return value != null ? value.toString() : null;
            }
        }
        return null;
    }

    @Override
    public boolean changeParam(String deviceId, String paramId, String param) throws ParamException {
        Device d = DeviceUtil.getDeviceByID(deviceId);
        if (d != null){
            Param dp = (Param) EnumUtil.getEnumForString(clazz, paramId);
            if (dp != null){
                // The raw string is handed to the device unchanged. False means only that the
                // device or parameter could not be resolved. A ParamException from setParameter
                // propagates to the caller.
                d.setParameter(dp, param);
                return true;
            }
        }
        return false;
    }
    
    
}

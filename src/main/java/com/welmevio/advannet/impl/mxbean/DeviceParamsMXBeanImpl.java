/*
 * Exposes the DeviceParam constants as per-device parameters through the params MXBean.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.spec.device.DeviceParam;

public class DeviceParamsMXBeanImpl extends ParamsMXBeanImpl{
    public DeviceParamsMXBeanImpl() {
        super(DeviceParam.class);
    }
}

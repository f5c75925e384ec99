/*
 * Exposes the MCUParam constants as per-device parameters through the params MXBean.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.spec.mcu.MCUParam;

public class MCUParamsMXBeanImpl extends ParamsMXBeanImpl{
    public MCUParamsMXBeanImpl() {
        super(MCUParam.class);
    }
}

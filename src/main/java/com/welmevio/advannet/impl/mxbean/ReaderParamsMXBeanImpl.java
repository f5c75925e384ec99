/*
 * Exposes the ReaderParam constants as per-device parameters through the params MXBean.
 */
package com.welmevio.advannet.impl.mxbean;

import com.welmevio.spec.reader.ReaderParam;

public class ReaderParamsMXBeanImpl extends ParamsMXBeanImpl{
    
    public ReaderParamsMXBeanImpl() {
        super(ReaderParam.class);
    }
    
}

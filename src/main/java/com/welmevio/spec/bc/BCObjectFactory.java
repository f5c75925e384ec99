package com.welmevio.spec.bc;

import com.welmevio.utils.epc.bc.BcApiData;

/**
 * Encodes and decodes BC EPCs.
 */
public interface BCObjectFactory {
	public BcApiData decode(String epc);

	public String encode(BcApiData data);
}

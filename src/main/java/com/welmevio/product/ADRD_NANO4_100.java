/*
 * Concrete ADRD_M4_100Support device whose init adds one getConfigurationHelper call.
 */
package com.welmevio.product;

public class ADRD_NANO4_100 extends ADRD_M4_100Support {
	
	public void onInit() {
		super.onInit();
		
        getConfigurationHelper();
	}
	
}

/*
 * Concrete ADRD_M_150 device that adds no behavior of its own.
 */
package com.welmevio.product;

public class ADRD_M_150_M6E extends ADRD_M_150 {
	
}

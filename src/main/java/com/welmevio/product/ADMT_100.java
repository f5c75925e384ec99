/*
 * Declares a device type that adds nothing to its inherited ADRD_M4_100Support behaviour.
 */
package com.welmevio.product;

public class ADMT_100 extends ADRD_M4_100Support {

}

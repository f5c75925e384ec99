/*
 * Declares a device type that inherits all of ADRD_M4_100's behaviour unchanged.
 */
package com.welmevio.product;

public class ADPN_100 extends ADRD_M4_100 {

}

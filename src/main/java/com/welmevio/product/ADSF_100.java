/*
 * Concrete ADRD_M4_100 device that adds no behavior of its own.
 */
package com.welmevio.product;

public class ADSF_100 extends ADRD_M4_100 { }

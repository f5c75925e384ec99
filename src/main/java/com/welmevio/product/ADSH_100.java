/*
 * Concrete ADRD_M4_100Support device that adds no behavior of its own.
 */
package com.welmevio.product;

public class ADSH_100 extends ADRD_M4_100Support { }

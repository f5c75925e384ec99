/*
 * BeagleBone variant that adds nothing to BeagleBone's behaviour.
 */
package com.welmevio.mcu.impl.beagle;

public class BeagleBoneRevA6 extends BeagleBone {
    
}

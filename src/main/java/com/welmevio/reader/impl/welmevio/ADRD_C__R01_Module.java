package com.welmevio.reader.impl.welmevio;

/**
 * Adds no members, so it behaves exactly like ADRD_C_Module.
 */
public class ADRD_C__R01_Module extends ADRD_C_Module {

}
